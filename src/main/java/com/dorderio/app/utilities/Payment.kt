/*
 * Runs a payment request and reports how it ended. processPayment adds the payment source or card
 * and a currency to the request JSON, shows the progress view and calls requestPayment. The
 * callback passes a successful response to the implementer's handleResponse. Every response then
 * ends in onPaymentFinished, which stores a purchase flag, refreshes cookies and logs analytics.
 * Failures go either to showCommonError, an alert that can offer a translate button, or to
 * showError, which offers support with the params and the error attached.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.core.os.bundleOf
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.put
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.Logs
import com.dorderio.core.util.logException
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.core.util.toLog
import com.dorderio.core.util.updateVisibility
import com.dorderio.logos.R
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Currency
import org.json.JSONObject

interface Payment {
    val hostActivity: ToolbarActivity?
    val progressMain: View?
    val flow: String
    val reason: String
    val product: String
    val currency: String?
    val price: Double?
    var isPaying: Boolean

    fun onPaymentCancelled() {
        // A missing price is logged as -1.0, and a missing currency as USD.
        Analytics.logPurchaseCancelled(flow, product, price ?: -1.0, currency ?: "USD", reason)
    }

    fun onPaymentFinished(success: Boolean) {
        if (success) {
            // The purchase flag and the cookie refresh happen only on success.
            sharedPrefs().put("prefsKeyMadePurchase", true)

            hostActivity?.refreshCookies(true)
        }

        val revenue = price ?: -1.0

        Analytics.logPurchase(success, flow, product, revenue, currency ?: "USD", reason)

        // Revenue is -1.0 when the price is null, so this guard sends only positive amounts to
        // Facebook. Currency.getInstance throws IllegalArgumentException for a code that is not
        // ISO 4217.
        if (success && revenue > 0)
            FacebookPurchaseLogger.logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(currency ?: "USD"), bundleOf(Pair("flow", flow), Pair("product", product), Pair("reason", reason)))
    }

    fun showCommonError(message: String, notLocalized: Boolean = false) {
        onPaymentFinished(false)
        hostActivity?.alertCompat(message) {
            // The translate action appears only for messages marked as not localized while the app
            // language is not English. It copies the message and opens Google Translate with the
            // URL-encoded text, using the app language as the target.
            if (notLocalized && appLocale().language != "en") {
                neutralButton(R.string.translate) { _ ->
                    hostActivity?.copyToClipboard(message, R.string.text_copied_to_clipboard, R.string.error)
                    hostActivity?.openUrl("https://translate.google.com/?sl=auto&tl=${appLocale().language}&text=${URLEncoder.encode(message, "utf-8")}&op=translate")
                }
            }
            positiveButton { }
        }.showDialogWithButtonDescriptions()
    }

    /**
     * errorSource becomes the key prefix, so "stripe" gives the key "stripe_error".
     */
    fun showError(errorSource: String, error: String, data: JSONObject? = null) {
        onPaymentFinished(false)
        hostActivity?.offerSupport("payment_issue") {
            hostActivity?.contactSupport(Support.PURCHASE, withLogs = true) {
                it.put("reason", "payment_issue")
                if (data != null)
                    it.put("data", data)
                it.put("${errorSource}_error", error)
            }
        }
    }

    /**
     * Called only for status codes below 300. Returning false sends an otherwise successful
     * response into the error branches.
     */
    fun handleResponse(joResponse: JSONObject?, joParams: JSONObject): Boolean

    fun processPayment(
        source: String?,
        cardToken: String?,
        joParams: JSONObject,
        method: PaymentMethod = PaymentMethod.CARD,
        payingWithCredits: Boolean = false,
        payingOnlyWithCredits: Boolean = false
    ) {
        // Uses the same precedence as the when below: source wins over cardToken. The value is
        // used only in exception logs.
        val sourceOrToken = source ?: cardToken

        when {
            source != null -> joParams.put("source", source)
            cardToken != null -> joParams.put("card", cardToken)
            // With neither source nor card, and not paying only with credits, nothing is sent and
            // onPaymentFinished is not called. Credit-only payments go ahead with neither key set.
            !payingOnlyWithCredits -> return
        }

        if (!joParams.has("items"))
            // The currency is added only when there are no items. It is lowercased, and null or
            // blank falls back to "usd", so "EUR" becomes "eur".
            joParams.put("currency", currency?.lowercase()?.ifBlank { null } ?: "usd")

        if (progressMain?.visibility != View.VISIBLE)
            progressMain?.updateVisibility(View.VISIBLE)

        requestPayment(joParams, method) {
            // The user refresh and hiding the progress view run for every response, before the
            // outcome is checked.
            hostActivity?.let { activity -> Session.refreshUser(activity) }
            progressMain?.updateVisibility(View.GONE)

            if (it.code < 300 && handleResponse(it.value as? JSONObject, joParams)) {
                Logs.i("jsonResult: ${it.value}")
                onPaymentFinished(true)
                Event("cmdNotifyPaymentSuccessful", product, it.code, joParams.toString(), it.value).send()

                if (payingWithCredits)
                    hostActivity?.updateCredits()
            } else if (it.networkError) {
                showCommonError(getStringResource(R.string.please_check_your_connection), false)
            } else if (it.code == 400 && it.value is String && (it.value as String).replace("\"", "").run { length > 0 }) {
                logException(Exception("Process $method payment failed for $sourceOrToken, status ${it.code} ${it.value}"))
                showCommonError((it.value as String).removeSurrounding("\""), true)
            } else if (it.value is JSONObject && (it.value as JSONObject).has("message")) {
                logException(Exception("Process $method payment failed for $sourceOrToken, status ${it.code} ${it.value}"))
                val jo = (it.value as JSONObject)
                val message = jo.getString("message")
                // A 400 with a JSON message gets a plain alert, while other codes go to support
                // with the params attached.
                if (it.code == 400)
                    showCommonError(message, true)
                else
                    showError("stripe", message, joParams)
            } else if (it.value is String) {
                logException(Exception("Process $method payment failed for $sourceOrToken, status ${it.code} ${it.value}"))
                showError("stripe", (it.value as String).removeSurrounding("\""), joParams)
            } else {
                // No readable error came back, so only offer support once the user is known to be online
                checkOnline(hostActivity) { userNeedsToGoOnline ->
                    if (userNeedsToGoOnline) {
                        // When the callback reports true, the failure is recorded with no
                        // exception log and no support offer.
                        onPaymentFinished(false)
                        return@checkOnline
                    }

                    logException(Exception("Process $method payment failed for $sourceOrToken, status ${it.code} ${it.value.toLog()}"))

                    onPaymentFinished(false)
                    hostActivity?.offerSupport {
                        hostActivity?.contactSupport(Support.PURCHASE, withLogs = true) { joData ->
                            joData.put("reason", "payment_issue")
                            joData.put("data", joParams)
                            joData.put("http_status", it.code)
                            val response = it.value
                            // The response is attached only when it is JSON. The status code is
                            // always included.
                            if (response is JSONObject)
                                joData.put("response", response)
                        }
                    }
                }
            }
        }
    }

    /**
     * Overload without params, left to implementers.
     */
    fun processPayment(source: String? = null, cardToken: String? = null)
}
