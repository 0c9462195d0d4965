package com.dorderio.core.base

import androidx.annotation.DrawableRes
import org.json.JSONObject

/**
 * App-wide look settings of the core views; 0 keeps the platform's.
 */
object Config {
    /**
     * The background of the toasts the app shows.
     */
    @DrawableRes
    var toastBackgroundRes: Int = 0

    /**
     * The data of the company the user last switched to (switchCompany), until the app restarts.
     */
    var company: JSONObject? = null
        private set

    fun setCompany(data: JSONObject) {
        company = data
    }
}

object ProgressBarDefaults {
    /**
     * The animated vector drawable that indeterminate progress bars loop.
     */
    @DrawableRes
    var indeterminateDrawableRes: Int = 0
}
