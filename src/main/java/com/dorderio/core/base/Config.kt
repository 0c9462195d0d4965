package com.dorderio.core.base

import androidx.annotation.DrawableRes

/**
 * App-wide look settings of the core views; 0 keeps the platform's.
 */
object Config {
    /**
     * The background of the toasts the app shows.
     */
    @DrawableRes
    var toastBackgroundRes: Int = 0
}

object ProgressBarDefaults {
    /**
     * The animated vector drawable that indeterminate progress bars loop.
     */
    @DrawableRes
    var indeterminateDrawableRes: Int = 0
}
