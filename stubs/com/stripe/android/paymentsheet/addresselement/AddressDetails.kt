/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): the shipping
 * address a payment sheet is prefilled with.
 */
package com.stripe.android.paymentsheet.addresselement

class AddressDetails(val name: String? = null, val phoneNumber: String? = null)
