package com.dorderio.app.network

import com.dorderio.app.Credentials
import com.stripe.android.model.SetupIntent
import org.json.JSONObject

/**
 * Payments for products: with the user's credits, or with the card of a Stripe setup intent.
 */
class PaymentRepository(private val api: Api) {
    suspend fun payWithCredits(params: JSONObject): ApiResponse<JSONObject> =
        api.request("payment/credits", params.toJsonRequestBody(), Credentials.token())

    suspend fun confirmPayment(setupIntent: SetupIntent, params: JSONObject): ApiResponse<JSONObject> =
        api.request("payment/gateway/stripe/confirm", JSONObject(params.toString()).put("setup_intent", setupIntent.id).toJsonRequestBody(), Credentials.token())
}
