/*
 * Runs a product purchase through Stripe and the app backend: showPaymentSheet checks that amount
 * and currency are both set, starts a Stripe payment and passes the resulting setup intent to
 * presentPaymentSheet. processPayment then sends the intent, or a credits-only request, to the
 * payment repository on a background dispatcher. It sorts the response into a success path or one
 * of several failure paths, and every outcome ends in onPaymentResult. onPurchaseCompleted and
 * logPaymentStart send analytics with the same fallback values, so start and result events line
 * up.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.Dorderio
import com.dorderio.app.model.CommandEvent
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.Logs
import com.dorderio.core.util.logException
import com.dorderio.core.util.toLog
import com.dorderio.core.util.updateVisibility
import com.dorderio.logos.R
import com.stripe.android.Stripe
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Processes Stripe payments for products.
 * @see StripePayment
 */
interface ProductPayment : StripePayment {

    /** The view that is shown while submitting data for the payment to the server and hidden afterwards. */
    override val progressMain: View?

    /** The type of product being purchased with this payment. */
    override val product: String

    /** The monetary amount that will be handled by this payment. */
    override val price: Double?

    /** The 3 letter ISO 4217 currency code of the monetary amount that will be handled by this payment. */
    override val currency: String?

    /** The specific reason to process this payment. */
    override val reason: String

     /**
      * Defaults to no prefilled billing details; implementers override this to supply them.
      */
     fun getBillingDetails(): PaymentSheet.BillingDetails? = null

    fun getAddressDetails(): AddressDetails? = null

    fun shouldShowDialog() = false

    override fun getActivity(): ToolbarActivity? = super.getActivity()

    fun onPaymentStarted()

    /**
     * Analytics are always logged, but the purchase flag, the cookie refresh and the Facebook
     * event happen only on success; for example, a success with a null amount logs -1.0 in USD and
     * sends no Facebook event.
     */
    fun onPurchaseCompleted(success: Boolean) = onPaymentFinished(success)

    override fun trackPaymentResult(
        success: Boolean,
        product: String,
        reason: String,
        amount: Double?,
        currency: String?
    ) {
        super<StripePayment>.trackPaymentResult(success, product, reason, amount, currency)
    }

    /**
     * Uses the same -1.0 and "USD" fallbacks as onPurchaseCompleted, so the start and result
     * events carry matching values.
     */
    fun logPaymentStart() {
        trackPaymentStart(product, reason, price, currency)
    }

    override fun trackPaymentStart(
        product: String,
        reason: String,
        amount: Double?,
        currency: String?
    ) {
        super<StripePayment>.trackPaymentStart(product, reason, amount, currency)
    }

    override fun onPaymentReset() = super<StripePayment>.onPaymentReset()

    /**
     * Payment creation needs no extra handling here, so this override does nothing.
     */
    override fun onPaymentCreated() = Unit

    override fun resetPayment() = super<StripePayment>.resetPayment()

    override fun restorePayment() = super<StripePayment>.restorePayment()

    fun onPaymentDismissed() = Unit

    /**
     * A callback that is called after running a payment and getting a (positive or negative) result.
     */
    fun onPaymentResult(success: Boolean)

    /**
     * Submits the payment to the backend and reports the result. Without a setup intent, only a payment made
     * entirely with credits is submitted.
     */
    suspend fun processPayment(
        setupIntent: SetupIntent?,
        joParams: JSONObject,
        method: PaymentMethod = PaymentMethod.CARD,
        payingWithCredits: Boolean = false,
        payingOnlyWithCredits: Boolean = false
    ) {
        // The views are updated on the main thread (the request itself runs on the API's); the
        // progress view is made visible only if it is not already showing.
        withContext(mainDispatcher()) {
            // Without a setup intent, the method returns before any request unless the payment is
            // entirely in credits; in that case the progress view stays unchanged and
            // onPaymentResult is not called.
            if (setupIntent == null && !payingOnlyWithCredits)
                return@withContext
            else if (progressMain?.visibility != View.VISIBLE)
                progressMain?.updateVisibility(View.VISIBLE)

            // A null setupIntent at this point means a credits-only payment, so payWithCredits is
            // used; otherwise the intent is confirmed with the same params.
            val response = if (setupIntent == null)
                Dorderio.paymentRepository.payWithCredits(joParams)
            else
                Dorderio.paymentRepository.confirmPayment(setupIntent, joParams)

            // The progress view is hidden before the response is examined, whatever the outcome.
            progressMain?.updateVisibility(View.GONE)

            // Success needs both a status below 300 and validateResponse returning true; for
            // example, a 200 whose body fails validation but has a "message" key falls to the
            // message branch and is reported as an error, because its status is not 400.
            if (response.statusCode < 300 && validateResponse(response.body as? JSONObject, joParams)) {
                Logs.i("jsonResult: ${response.body}")
                onPaymentResult(true)
                CommandEvent(
                    "cmdNotifyPaymentSuccessful",
                    product,
                    response.statusCode,
                    joParams.toString(),
                    response.body
                ).send()
                // Credits are refreshed only when some credits were spent.
                if (payingWithCredits)
                    getActivity()?.updateCredits()
            } else if (response.networkError) {
                onPaymentResult(false)
                hideProgress()
                showMessage(getStringResource(R.string.please_check_your_connection))
            } else if (response.statusCode == 400 && (response.body as? String)?.replace("\"", "")?.isNotEmpty() == true) {
                logException(Exception("Process $method payment failed for ${setupIntent?.toLog()}, status ${response.statusCode} ${response.body}"))
                onPaymentResult(false)
                hideProgress()
                showMessage((response.body as String).removeSurrounding("\""), true)
            }
            else if (response.body is JSONObject && (response.body as JSONObject).has("message")) {
                logException(Exception("Process $method payment failed for ${setupIntent?.toLog()}, status ${response.statusCode} ${response.body}"))
                onPaymentResult(false)
                hideProgress()
                val message = (response.body as JSONObject).getString("message")
                if (response.statusCode == 400)
                    showMessage(message, true)
                else
                    reportError(
                        "stripe",
                        message,
                        joParams
                    )
            }
            else if (response.body is String) {
                logException(Exception("Process $method payment failed for ${setupIntent?.toLog()}, status ${response.statusCode} ${response.body}"))
                onPaymentResult(false)
                hideProgress()
                reportError(
                    "stripe",
                    (response.body as String).removeSurrounding("\""),
                    joParams,
                )
            } else {
                // handlePaymentError decides whether it dealt with the error; when it did, no
                // exception is logged and no support is offered, but onPaymentResult(false) and
                // hideProgress still run.
                checkOnline(getActivity()) { handled ->
                    if (!handled)
                        logException(Exception("Process $method payment failed for ${setupIntent?.toLog()}, status ${response.statusCode} ${response.body.toLog()}"))
                    onPaymentResult(false)
                    hideProgress()
                    if (!handled) {
                        getActivity()?.offerSupport {
                            // The support request includes the reason, the submitted params and
                            // the HTTP status, and adds the response body only when it is a
                            // JSONObject.
                            getActivity()?.contactSupport(Support.PURCHASE, withLogs = true) { joDetails ->
                                joDetails
                                    .put("reason", "payment_issue")
                                    .put("data", joParams)
                                    .put("http_status", response.statusCode)
                                    .also { if (response.body is JSONObject) it.put("response", response.body) }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks whether a successful server response confirms the payment.
     */
    fun validateResponse(joResponse: JSONObject?, joParams: JSONObject): Boolean

    override fun showMessage(message: String, success: Boolean) {
        super<StripePayment>.showMessage(message, success)
    }

    override fun reportError(errorSource: String, error: String, details: JSONObject?) {
        super<StripePayment>.reportError(errorSource, error, details)
    }

    /**
     * If either amount or currency is null, the method does nothing and no payment starts.
     */
    fun showPaymentSheet() {
        val paymentAmount = price
        val currencyCode = currency
        if (paymentAmount != null && currencyCode != null) {
            // The currency passed on to presentPaymentSheet is the non-null code checked above.
            startPayment(product, reason, paymentAmount, currencyCode) { setupIntent ->
                presentPaymentSheet(setupIntent, currencyCode)
            }
        }
    }

    suspend fun presentPaymentSheet(setupIntent: SetupIntent, currency: String)

    override fun startPayment(
        product: String,
        reason: String,
        amount: Double,
        currency: String,
        pay: suspend (SetupIntent) -> Unit
    ) {
        super<StripePayment>.startPayment(product, reason, amount, currency, pay)
    }

    /**
     * Every failure branch in processPayment calls this after onPaymentResult(false).
     */
    fun hideProgress()

    override fun createStripe(key: String): Stripe? = super.createStripe(key)
}
