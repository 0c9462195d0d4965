package com.dorderio.core.util

import android.view.View
import android.widget.TextView
import com.dorderio.core.R

/**
 * Gives the text fields of settings and forms the app's field text style.
 */
object PreferenceStyler {
    fun style(view: View) {
        (view as? TextView)?.setTextAppearance(R.style.TextAppearance_Dorderio_Field)
    }
}
