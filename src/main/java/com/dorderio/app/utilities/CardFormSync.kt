/*
 * Fills a Stripe card form with the customer's saved card in masked form, or re-selects card
 * payment when the form still shows that card untouched. When called with an empty number field,
 * it shows the progress view and requests customer info from a route picked by stripeKey. On reply
 * it chooses the default or first saved card, writes a masked number, expiry and dotted CVC, and
 * sets stripe.paymentMethod to CARD. The tags set on the widget and fields keep the card id and
 * the text shown, and a later call compares the current text with them.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.SavedCard
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.CardFieldsHelper
import com.dorderio.core.util.logException
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.updateVisibility
import com.dorderio.core.util.textOf
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.CardBrand
import com.stripe.android.view.CardMultilineWidget
import com.stripe.android.view.StripeEditText
import java.util.Calendar
import java.util.concurrent.CancellationException
import org.json.JSONObject

private class CardFormSync(
    private val stripe: StripePayment,
    private val etCardNumber: StripeEditText,
    private val cardMultilineWidget: CardMultilineWidget,
    private val stripeKey: String,
    private val etExpiry: StripeEditText,
    private val etCvc: StripeEditText
) : (() -> Unit) {

    override fun invoke() {
        if (etCardNumber.textOf().isEmpty()) {
            stripe.progressMain?.updateVisibility(View.VISIBLE)

            FirestarterK("payment/gateway/stripe/%s/customer/info".format(
                when (stripeKey) {
                    StripePayment.STRIPE_PRINT_KEY -> "print"
                    StripePayment.STRIPE_SING_SHUTTER_KEY -> "sing-shutter"
                    StripePayment.STRIPE_SING_SUB_KEY -> "sing-sub"
                    else -> if (isPdfUsage) "pdf" else "dorderio"
                })) { result ->
                stripe.progressMain?.updateVisibility(View.GONE)
                val json = result.result

                // The field is checked again because the user may have typed a number while the
                // request was running, and their input must not be overwritten.
                if (json != null && etCardNumber.textOf().isEmpty()) {
                    try {
                        val cards = json.optJSONArray("cards")?.toString()?.fromJson<List<SavedCard>>(object : TypeToken<List<SavedCard>>() {})
                        val defaultSource = json.optStringOrNull("default_source")
                        // Uses the card whose id equals default_source; if there is none, or no
                        // default is given, it falls back to the first card in the list.
                        val card = defaultSource?.let { cards?.firstOrNull { it.id == defaultSource } } ?: cards?.firstOrNull()

                        if (card != null) {
                            // The brand string is matched against display names without regard to
                            // case first, and only then tried as a brand code.
                            val brand = CardBrand.values().firstOrNull { brand ->
                                card.brand?.equals(brand.displayName, ignoreCase = true) == true
                            } ?: CardBrand.fromCode(card.brand)
                            val today = Calendar.getInstance()
                            val thisYear = today.get(Calendar.YEAR)
                            // Calendar.MONTH starts at zero, so one is added to compare with
                            // expMonth, which runs from 1 to 12.
                            val thisMonth = today.get(Calendar.MONTH) + 1

                            // A card expiring in the current year stays usable through its expiry
                            // month: with the current month 5, expMonth 5 passes and expMonth 4 is
                            // skipped.
                            if (thisYear < card.expYear || thisYear == card.expYear && thisMonth <= card.expMonth) {
                                etCardNumber.setShouldShowError(false)
                                etExpiry.setShouldShowError(false)
                                etCvc.setShouldShowError(false)

                                cardMultilineWidget.setCardNumber(when (brand) {
                                    // The mask follows each brand's digit grouping, so only last4
                                    // is real and the rest are dots.
                                    CardBrand.AmericanExpress -> "•••• •••••• •${card.last4}"
                                    CardBrand.DinersClub -> "•••• •••••• ${card.last4}"
                                    else -> "•••• •••• •••• ${card.last4}"
                                })
                                cardMultilineWidget.setExpiryDate(card.expMonth, card.expYear)
                                // Uses the shortest CVC length for the brand as the number of
                                // dots.
                                cardMultilineWidget.setCvcCode("•".repeat(brand.cvcLength.first()))
                                CardFieldsHelper.resetFields(etCardNumber, etExpiry, etCvc)
                                // Errors are hidden again after resetFields, on the fields now
                                // holding the masked values.
                                etCardNumber.setShouldShowError(false)
                                etExpiry.setShouldShowError(false)
                                etCvc.setShouldShowError(false)
                                etCvc.clearFocus()
                                // The widget tag marks that a saved card id is loaded, and each
                                // field tag stores the exact text shown so the else branch can
                                // tell whether the user edited it.
                                cardMultilineWidget.tag = card.id
                                etCardNumber.tag = etCardNumber.textOf()
                                etExpiry.tag = etExpiry.textOf()
                                etCvc.tag = etCvc.textOf()
                                stripe.paymentMethod = PaymentMethod.CARD
                            }
                        }
                    } catch (e: Throwable) {
                        // Coroutine cancellation is rethrown rather than logged, so it is not
                        // swallowed.
                        if (e is CancellationException) throw e
                        logException(5, e)
                    }
                }
            }
        } else if (etCardNumber.textOf() == etCardNumber.tag && etExpiry.textOf() == etExpiry.tag && etCvc.textOf() == etCvc.tag) {
            CardFieldsHelper.resetFields(etCardNumber, etExpiry, etCvc)
            etCardNumber.setShouldShowError(false)
            etExpiry.setShouldShowError(false)
            etCvc.setShouldShowError(false)
            etCvc.clearFocus()

            // The tag is set only by a saved-card fill, so plain user-typed cards do not switch
            // paymentMethod here.
            if (cardMultilineWidget.tag != null)
                stripe.paymentMethod = PaymentMethod.CARD
        }
    }
}
