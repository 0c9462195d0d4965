package com.dorderio.app.utilities

import android.content.Context
import android.app.Activity
import android.text.method.DigitsKeyListener
import android.text.method.KeyListener
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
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

/**
 * Focuses the field, keeping its selection, and shows the keyboard for it.
 */
fun Activity.showKeyboard(view: View) {
    val selection = (view as? EditText)?.run { selectionStart to selectionEnd }?.takeIf { it.first >= 0 }
    view.requestFocus()
    // Gaining focus moves the caret to the end, also when a fragment's view only gets it once
    // resumed: the selection is set again after that.
    selection?.let { view.post { (view as EditText).setSelection(it.first, it.second) } }
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}
