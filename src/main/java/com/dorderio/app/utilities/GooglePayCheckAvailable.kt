/*
 * Builds an is-ready-to-pay request with Stripe's JSON factory, logs it and sends it to the
 * payments client. The outcome is routed to the handlers in GooglePayDefaultImpls. Listeners are
 * attached rather than awaited, so the function returns before any handler runs.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.GooglePayDefaultImpls.handleReadyToPayComplete
import com.dorderio.app.utilities.GooglePayDefaultImpls.handleReadyToPayFailure
import com.dorderio.app.utilities.GooglePayDefaultImpls.showRequestCancelled
import com.dorderio.core.util.Logs
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.stripe.android.GooglePayJsonFactory

/**
 * Checks whether Google Pay is ready to pay and handles the outcome.
 */
suspend fun GooglePay.checkGooglePayAvailable() {
    val network = Dorderio.networkChecker()

    // Being offline only raises a toast, and the request is still built and sent.
    if (!network.isOnline())
        hostActivity?.toast(R.string.please_check_your_connection)

    val json = GooglePay.jsonFactory.createIsReadyToPayRequest(
        GooglePayJsonFactory.BillingAddressParameters(
            false,
            GooglePayJsonFactory.BillingAddressParameters.Format.Full,
            false
        )
    )
    val jsonString = json.toString()
    Logs.i("Google Pay isReadyToPay: $jsonString")

    val task = googlePayClient.paymentsClient.isReadyToPay(IsReadyToPayRequest.fromJson(jsonString))

    // A failed or cancelled task also reaches this complete listener, so those outcomes run two
    // handlers.
    task.addOnCompleteListener { handleReadyToPayComplete(it) }
    task.addOnFailureListener { handleReadyToPayFailure(json, it) }
    task.addOnCanceledListener { showRequestCancelled() }
}
