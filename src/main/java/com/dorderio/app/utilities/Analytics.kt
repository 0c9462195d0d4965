package com.dorderio.app.utilities

import android.util.Log

/**
 * The app's analytics events, written to the app's log.
 */
object Analytics {
    fun track(name: String, properties: Map<String, Any?> = emptyMap()) {
        Log.i("Analytics", if (properties.isEmpty()) name else "$name $properties")
    }

    /**
     * A message of the web editor; the colour is the one its console shows it in, which the log has not.
     */
    fun log(message: String, color: String) {
        Log.d("Analytics", message)
    }

    fun logPaymentStart(flow: String, product: String, amount: Double, currency: String, reason: String) =
        track("Payment started", mapOf("flow" to flow, "product" to product, "amount" to amount, "currency" to currency, "reason" to reason))

    fun logPurchaseCancelled(flow: String, product: String, price: Double, currency: String, reason: String) =
        track("Purchase cancelled", mapOf("flow" to flow, "product" to product, "price" to price, "currency" to currency, "reason" to reason))

    fun logPurchase(success: Boolean, flow: String, product: String, revenue: Double, currency: String, reason: String) =
        track(
            if (success) "Purchase completed" else "Purchase failed",
            mapOf("flow" to flow, "product" to product, "revenue" to revenue, "currency" to currency, "reason" to reason)
        )
}
