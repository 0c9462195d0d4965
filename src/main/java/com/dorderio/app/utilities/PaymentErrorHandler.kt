/*
 * Hides the progress view, then handles a payment failure by its kind: offline, card error with a
 * message, other Stripe error, or anything else, which offers support with logs.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.core.util.createMessageDialog
import com.dorderio.core.util.updateVisibility
import com.dorderio.core.util.showDialog
import com.stripe.android.core.exception.StripeException
import com.stripe.android.exception.CardException

class PaymentErrorHandler(private val stripe: StripePayment, private val e: Exception) : (Boolean) -> Unit {

    override fun invoke(userNeedsToGoOnline: Boolean) {
        stripe.progressMain?.updateVisibility(View.GONE)
        // Falls back to an empty string so the card branch can skip the dialog when no message
        // exists.
        val message = e.localizedMessage ?: e.message ?: ""

        if (userNeedsToGoOnline) {
            stripe.isPaying = false
        } else if (e is CardException && message.isNotEmpty()) {
            // Card errors should be shown to the user
            stripe.isPaying = false
            showDialog(stripe.hostActivity?.createMessageDialog(message) { positiveButton {} })
        } else if (e is StripeException) {
            // This branch does not reset isPaying.
            stripe.showError("stripe", message)
        } else {
            stripe.isPaying = false
            // The support request tags the reason as a payment issue and attaches the raw
            // exception message.
            stripe.hostActivity?.offerSupport { stripe.hostActivity?.contactSupport(Support.PURCHASE, withLogs = true) {
                it.put("reason", "payment_issue").put("stripe_error", e.message)
            } }
        }
    }
}
