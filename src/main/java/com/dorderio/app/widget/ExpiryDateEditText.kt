/*
 * Extends the Stripe expiry date field so that each background set on it is wrapped by roundCutOut
 * when textInputLayout() finds a layout. Otherwise the drawable given is set directly.
 */
package com.dorderio.app.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.dorderio.core.util.textInputLayout
import com.facebook.R
import com.google.android.material.textfield.roundCutOut

class ExpiryDateEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.editTextStyle) : com.stripe.android.view.ExpiryDateEditText(context, attrs, defStyleAttr) {

    override fun setBackground(background: Drawable?) {
        // Without a layout, or when roundCutOut returns null, this stays null.
        val cutOutDrawable = textInputLayout().let { if (it != null) it.roundCutOut(background) else null }

        // The elvis operator keeps the caller's drawable whenever no cut-out was made.
        super.setBackground(cutOutDrawable ?: background)
    }
}
