package com.dorderio.app.utilities

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.updateVisibility
import com.dorderio.logos.R
import com.stripe.android.Stripe
import com.stripe.android.model.SetupIntent
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A payment by card through Stripe: the backend creates a setup intent for the product, the card is
 * set up on it, and the backend confirms it (see ProductPayment). Errors and messages go the way of
 * Payment's.
 */
interface StripePayment : Payment {

    /** How the user chose to pay. */
    var paymentMethod: PaymentMethod

    fun getActivity(): ToolbarActivity? = hostActivity

    fun trackPaymentStart(product: String, reason: String, amount: Double?, currency: String?) =
        Analytics.logPaymentStart(flow, product, amount ?: -1.0, currency ?: "USD", reason)

    fun trackPaymentResult(success: Boolean, product: String, reason: String, amount: Double?, currency: String?) =
        Analytics.logPurchase(success, flow, product, amount ?: -1.0, currency ?: "USD", reason)

    /** Called once the backend has created the setup intent of a payment. */
    fun onPaymentCreated()

    /** Called when a payment has been given up, so that a new one can start. */
    fun onPaymentReset() {
        isPaying = false
    }

    fun resetPayment() {
        progressMain?.updateVisibility(View.GONE)
        onPaymentReset()
    }

    /** Shows the progress again when a payment was under way, as on a recreated screen. */
    fun restorePayment() {
        progressMain?.updateVisibility(if (isPaying) View.VISIBLE else View.GONE)
    }

    /** An error message for the user; notLocalized offers a translation (see Payment.showCommonError). */
    fun showMessage(message: String, notLocalized: Boolean = false) = showCommonError(message, notLocalized)

    fun reportError(errorSource: String, error: String, details: JSONObject? = null) = showError(errorSource, error, details)

    /**
     * Starts a payment of the amount for the product: the backend creates its setup intent, which
     * pay then takes on. Without a connection, or when the backend refuses, the payment is reset
     * with a message.
     */
    fun startPayment(product: String, reason: String, amount: Double, currency: String, pay: suspend (SetupIntent) -> Unit) {
        val activity = getActivity() ?: return
        trackPaymentStart(product, reason, amount, currency)
        isPaying = true
        progressMain?.updateVisibility(View.VISIBLE)
        activity.lifecycleScope.launch {
            val params = JSONObject().put("product", product).put("reason", reason).put("amount", amount).put("currency", currency.lowercase())
            val response = Dorderio.repository.api.request<JSONObject>("payment/gateway/stripe/setup-intent", params.toJsonRequestBody(), Credentials.token())
            progressMain?.updateVisibility(View.GONE)
            val intent = response.result
            if (intent == null) {
                resetPayment()
                if (response.networkError)
                    showMessage(getStringResource(R.string.please_check_your_connection))
                else
                    reportError("stripe", response.message ?: "setup_intent_${response.status}")
                return@launch
            }
            onPaymentCreated()
            pay(SetupIntent(intent.optString("id"), intent.optString("client_secret")))
        }
    }

    fun createStripe(key: String): Stripe? = getActivity()?.let { Stripe(it, key) }

    companion object {
        /** The publishable keys of the Stripe accounts of the print, shutter and subscription products. */
        const val STRIPE_PRINT_KEY = "pk_print"
        const val STRIPE_SING_SHUTTER_KEY = "pk_sing_shutter"
        const val STRIPE_SING_SUB_KEY = "pk_sing_sub"
    }
}
