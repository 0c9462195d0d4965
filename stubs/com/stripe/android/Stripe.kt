/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): the client made
 * with a publishable key, and the Google Pay request builder. There is no Stripe here, so every card
 * is refused: confirming a setup intent fails with a card error.
 */
package com.stripe.android

import android.content.Context
import com.stripe.android.exception.CardException
import com.stripe.android.model.SetupIntent
import org.json.JSONArray
import org.json.JSONObject

class Stripe(context: Context, val publishableKey: String) {
    /**
     * Confirms the card of the setup intent: always refused here.
     */
    fun confirmSetupIntentSynchronous(clientSecret: String): SetupIntent =
        throw CardException("Your card was declined.", "card_declined")
}

/**
 * Builds the JSON requests of Google Pay for cards processed by Stripe.
 */
class GooglePayJsonFactory(context: Context) {
    class BillingAddressParameters(val isRequired: Boolean = false, val format: Format = Format.Min, val isPhoneNumberRequired: Boolean = false) {
        enum class Format(val code: String) { Min("MIN"), Full("FULL") }
    }

    fun createIsReadyToPayRequest(billingAddressParameters: BillingAddressParameters? = null): JSONObject {
        val parameters = JSONObject().put("allowedAuthMethods", JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
            .put("allowedCardNetworks", JSONArray(listOf("AMEX", "DISCOVER", "MASTERCARD", "VISA")))
        if (billingAddressParameters != null)
            parameters.put("billingAddressRequired", billingAddressParameters.isRequired)
                .put("billingAddressParameters", JSONObject().put("format", billingAddressParameters.format.code)
                    .put("phoneNumberRequired", billingAddressParameters.isPhoneNumberRequired))
        return JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
            .put("allowedPaymentMethods", JSONArray().put(JSONObject().put("type", "CARD").put("parameters", parameters)))
    }
}
