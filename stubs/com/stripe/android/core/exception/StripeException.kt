/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): the base of its errors.
 */
package com.stripe.android.core.exception

abstract class StripeException(message: String?, val code: String? = null) : Exception(message)
