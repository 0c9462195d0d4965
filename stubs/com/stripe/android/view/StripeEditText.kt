/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): the card form's
 * text fields, which the app subclasses to give them its own background. Each is a plain text field;
 * Stripe's formatting and validation of what is typed are not part of the stand-in.
 */
package com.stripe.android.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

open class StripeEditText(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : TextInputEditText(context, attrs, defStyleAttr) {
    /**
     * Whether the field shows itself in error.
     */
    var showsError = false
        private set

    fun setShouldShowError(shouldShowError: Boolean) {
        showsError = shouldShowError
    }
}

open class CardNumberEditText(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : StripeEditText(context, attrs, defStyleAttr)

open class CvcEditText(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : StripeEditText(context, attrs, defStyleAttr)

open class ExpiryDateEditText(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : StripeEditText(context, attrs, defStyleAttr)

open class PostalCodeEditText(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : StripeEditText(context, attrs, defStyleAttr)
