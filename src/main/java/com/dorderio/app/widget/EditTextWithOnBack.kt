package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * A text field that tells its listener when the back key closes the keyboard over it, with the
 * field's text.
 */
class EditTextWithOnBack @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {
    private var onImeBack: ((EditTextWithOnBack, String) -> Unit)? = null

    fun setOnEditTextImeBackListener(listener: (EditTextWithOnBack, String) -> Unit) {
        onImeBack = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP)
            onImeBack?.invoke(this, text?.toString().orEmpty())
        return super.onKeyPreIme(keyCode, event)
    }
}
