/*
 * A postal code field built on Stripe's PostalCodeEditText that changes only how its background is
 * set, so the field fits a surrounding TextInputLayout.
 */
package com.dorderio.app.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.dorderio.core.util.textInputLayout
import com.facebook.R
import com.google.android.material.textfield.roundCutOut

class PostalCodeEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.editTextStyle
) : com.stripe.android.view.PostalCodeEditText(context, attrs, defStyleAttr) {

    // Inside a TextInputLayout the background gets the layout's rounded cut-out
    override fun setBackground(background: Drawable?) {
        val layout = textInputLayout()
        // The given background is kept when there is no enclosing layout or when roundCutOut
        // returns null.
        val b = if (layout == null) background else (layout.roundCutOut(background) ?: background)
        super.setBackground(b)
    }
}
