/*
 * Runs the Payment flow against the test backend with one signed-in user, doing three payments in
 * order so each starts from the balance and prefs the one before left. ProductPurchase pays with
 * credits only when neither a source nor a card token is given, and it counts a response as paid
 * only when it has success set to true. The test class registers on EventBus, so success shows as
 * cmdNotifyPaymentSuccessful, together with the prefsKeyMadePurchase flag and the credits kept in
 * userPrefs.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Payment
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.sharedPrefs
import de.greenrobot.event.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class PaymentTest : AppTest() {
    /**
     * A payment of a product by credits or card, as the licence screens make one.
     */
    private class ProductPurchase(override val hostActivity: ToolbarActivity, private val credits: Int) : Payment {
        override val progressMain: View? = null
        override val flow = "licence"
        override val reason = "Download"
        override val product = "photo"
        override val currency: String? = "EUR"
        override val price: Double? = 2.5
        override var isPaying = false
        /**
         * Only an explicit success of true counts; a null response or a missing field is a
         * failure.
         */
        override fun handleResponse(joResponse: JSONObject?, joParams: JSONObject) = joResponse?.optBoolean("success") == true
        override fun processPayment(source: String?, cardToken: String?) =
            processPayment(source, cardToken, JSONObject().put("credits", credits), payingWithCredits = true, payingOnlyWithCredits = source == null && cardToken == null)
    }

    private val sent = mutableListOf<String>()

    @Suppress("unused")
    fun onEvent(event: Event) {
        sent += event.command
    }

    private fun alertText(): String {
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun creditsPayAndCardsAreRefused() {
        // The user starts with 12 credits, so paying 5 leaves the 7 polled for below.
        signIn(user("p1", "free").put("credits", 12))
        EventBus.getDefault().register(this)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()

        ProductPurchase(activity, 5).processPayment()
        waitFor { "cmdNotifyPaymentSuccessful" in sent && userPrefs.getInt("credits", -1) == 7 }
        assertTrue(sharedPrefs().getBoolean("prefsKeyMadePurchase", false))

        // More credits than the user has: the server's refusal offers support.
        sharedPrefs().edit().remove("prefsKeyMadePurchase").apply()
        ProductPurchase(activity, 50).processPayment()
        // 50 credits is more than the 7 left, and the server's refusal comes back as the support
        // alert.
        assertEquals("Something went wrong. If it keeps happening, contact Dorderio support.", alertText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // A card is refused by the gateway, as every card is here.
        ProductPurchase(activity, 0).processPayment(cardToken = "tok_visa")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(sharedPrefs().getBoolean("prefsKeyMadePurchase", false))
        // Only the first payment sent the success event.
        assertEquals(1, sent.count { it == "cmdNotifyPaymentSuccessful" })
        EventBus.getDefault().unregister(this)
    }
}
