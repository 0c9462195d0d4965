/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): the card form of
 * three lines, number, expiry ("MM/YY") and CVC, as plain text fields.
 */
package com.stripe.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class CardMultilineWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val cardNumberEditText = CardNumberEditText(context, null, 0)
    val expiryDateEditText = ExpiryDateEditText(context, null, 0)
    val cvcEditText = CvcEditText(context, null, 0)

    init {
        orientation = VERTICAL
        addView(cardNumberEditText)
        addView(expiryDateEditText)
        addView(cvcEditText)
    }

    fun setCardNumber(cardNumber: String?) = cardNumberEditText.setText(cardNumber)

    fun setExpiryDate(month: Int, year: Int) = expiryDateEditText.setText("%02d/%02d".format(month, year % 100))

    fun setCvcCode(cvcCode: String?) = cvcEditText.setText(cvcCode)
}
