/*
 * Auto-complete text field styled by PreferenceStyler at construction. From Android O upward it
 * reports itself as not autofillable, and any background it receives passes through roundCutOut of
 * an enclosing text input layout when one is found.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.dorderio.core.util.PreferenceStyler
import com.dorderio.core.util.textInputLayout
import com.google.android.material.textfield.roundCutOut

open class AutoCompleteEditText : AppCompatAutoCompleteTextView {

    fun initialize() {
        PreferenceStyler.style(this)
    }

    override fun getAutofillType(): Int {
        // Below API 26 (O) the platform type is kept. From O upward AUTOFILL_TYPE_NONE keeps the
        // autofill framework away from this field.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            super.getAutofillType()
        else
            AUTOFILL_TYPE_NONE
    }

    override fun setBackground(background: Drawable?) {
        // Without an enclosing layout, the background is applied unchanged.
        super.setBackground(textInputLayout()?.roundCutOut(background) ?: background)
    }

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }
}
