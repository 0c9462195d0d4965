/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): only the members
 * the app's code uses. A setup intent is Stripe's record of a card set up for later payments.
 */
package com.stripe.android.model

class SetupIntent(val id: String?, val clientSecret: String?)
