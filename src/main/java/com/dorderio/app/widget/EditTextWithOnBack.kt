/*
 * Subclasses AppCompatEditText and hooks onKeyPreIme, which sees keys before the input method
 * does. A back release is reported to the optional listener together with the field's current
 * text.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * A text field that tells its listener when back is pressed while the keyboard is up.
 */
class EditTextWithOnBack @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    fun interface OnImeBackListener {
        fun onImeBack(ctrl: EditTextWithOnBack, text: String)
    }

    /**
     * While this is null, back presses are not reported.
     */
    private var onImeBackListener: OnImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: OnImeBackListener?) {
        onImeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-up of back counts, so one press calls the listener once. The event is then
        // passed on to super rather than consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP)
            onImeBackListener?.onImeBack(this, text.toString())
        return super.onKeyPreIme(keyCode, event)
    }
}
