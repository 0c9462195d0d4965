/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): a card refused,
 * with the decline code.
 */
package com.stripe.android.exception

import com.stripe.android.core.exception.StripeException

class CardException(message: String?, code: String? = null) : StripeException(message, code)
