/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): the billing details
 * a payment sheet is prefilled with.
 */
package com.stripe.android.paymentsheet

class PaymentSheet {
    class BillingDetails(val email: String? = null, val name: String? = null, val phone: String? = null)
}
