package com.dorderio.app.utilities

import android.text.method.DigitsKeyListener
import android.text.method.KeyListener
import android.widget.TextView
import com.dorderio.app.model.TimeFormat

/**
 * The key listeners of the app's typed fields.
 */
object TextInputs {
    /**
     * For a time field: digits, the time separator and the decimal separator, on a number keyboard.
     */
    fun keyListener(field: TextView): KeyListener =
        DigitsKeyListener.getInstance("0123456789${TimeFormat.separator}${TimeFormat.decimalSeparator}")
}
