package com.dorderio.app.network

import com.dorderio.app.Credentials
import com.dorderio.app.model.PaymentMethod
import com.stripe.android.model.SetupIntent
import org.json.JSONObject

/**
 * Payments for products: with the user's credits, or with the card of a Stripe setup intent.
 */
class PaymentRepository(private val api: Api) {
    /**
     * Pays for the product with the card (Stripe source or token) in the params, or with credits
     * alone when they carry none.
     */
    suspend fun pay(params: JSONObject, method: PaymentMethod): ApiResponse<JSONObject> =
        if (params.has("source") || params.has("card"))
            api.request("payment/gateway/stripe/charge", JSONObject(params.toString()).put("method", method.name.lowercase()).toJsonRequestBody(), Credentials.token())
        else
            payWithCredits(params)

    suspend fun payWithCredits(params: JSONObject): ApiResponse<JSONObject> =
        api.request("payment/credits", params.toJsonRequestBody(), Credentials.token())

    suspend fun confirmPayment(setupIntent: SetupIntent, params: JSONObject): ApiResponse<JSONObject> =
        api.request("payment/gateway/stripe/confirm", JSONObject(params.toString()).put("setup_intent", setupIntent.id).toJsonRequestBody(), Credentials.token())
}
