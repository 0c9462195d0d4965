/*
 * Exercises the Google Pay and Google Sign-In helpers on a bare ContainerActivity, where Play
 * services are not available, and checks the toast or dialog each failure path shows.
 * LicenceByGooglePay implements GooglePay with fixed values and counts its refreshGooglePay calls.
 * The test class registers itself on EventBus through onEvent to record the commands sent.
 * toastAfter resets ShadowToast first, so a null result means the action showed no toast.
 */
package com.dorderio.app

import android.accounts.Account
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.GooglePayDefaultImpls.handleReadyToPayFailure
import com.dorderio.app.utilities.checkGooglePayAvailable
import com.dorderio.app.utilities.handleGooglePayResult
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import de.greenrobot.event.EventBus
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class GoogleServicesTest : AppTest() {
    /**
     * Commands of the events received while this instance is registered, which only the sign-in
     * test does.
     */
    private val sent = mutableListOf<String>()

    @Suppress("unused")
    fun onEvent(event: Event) {
        sent += event.command
    }

    /**
     * A licence bought with Google Pay, as the licence screens offer it.
     */
    private class LicenceByGooglePay(override val hostActivity: ToolbarActivity) : GooglePay {
        override val progressMain: View? = null
        override val flow = "licence"
        override val reason = "Download"
        override val product = "photo"
        override val currency: String? = "usd"
        override val price: Double? = 3.0
        /**
         * Starts true so that handleGooglePayResult can be seen clearing it.
         */
        override var isPaying = true
        override var supportsGooglePay: Boolean? = null
        override val googlePayClient = GooglePay.Client(hostActivity)
        var refreshed = 0
        /**
         * Counted so the availability check can be shown to refresh once.
         */
        override fun refreshGooglePay() {
            refreshed++
        }
        override fun handleResponse(joResponse: JSONObject?, joParams: JSONObject) = false
        override fun processPayment(source: String?, cardToken: String?) {}
    }

    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun latestAlertText() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun googlePayIsNotReadyHereAndItsFailuresAreShown() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        val pay = LicenceByGooglePay(activity)
        runBlocking { pay.checkGooglePayAvailable() }
        // The readiness answer is polled rather than read at once, and it ends false because Play
        // services are not available here.
        waitFor { pay.supportsGooglePay != null }
        assertEquals(false, pay.supportsGooglePay)
        assertEquals(1, pay.refreshed)

        // Status 7 gives the connection toast, while status 1 opens a dialog instead.
        assertEquals("Please check your connection", toastAfter { pay.handleReadyToPayFailure(null, ApiException(Status(7))) })
        pay.handleReadyToPayFailure(null, ApiException(Status(1)))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        // The status goes under the AutoResolveHelper status extra; a status with a message leads
        // to the "Something went wrong" alert.
        pay.handleGooglePayResult(Intent().putExtra("com.google.android.gms.common.api.AutoResolveHelper.status", Status(13, "Internal error")), false)
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(latestAlertText().startsWith("Something went wrong"))
        // With no intent and true as the flag, the payment ends and isPaying is cleared.
        pay.handleGooglePayResult(null, true)
        assertFalse(pay.isPaying)
    }

    @Test
    fun googleSignInFailuresOfferTheOtherWays() {
        EventBus.getDefault().register(this)
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // Builds a result intent that carries the status under googleSignInStatus, the extra the
        // handler reads.
        fun result(status: Int) = Intent().putExtra("googleSignInStatus", Status(status))

        // No Play services here: signing in asks for them.
        GoogleAuthentication().signIn(activity)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()

        // Status 12501 gives the cancelled toast and status 7 the connection toast, each with 801
        // as the request code.
        assertEquals("Request cancelled", toastAfter { GoogleAuthentication().handleActivityResult(activity, 801, Activity.RESULT_CANCELED, result(12501)) })
        assertEquals("Please check your connection", toastAfter { GoogleAuthentication().handleActivityResult(activity, 801, Activity.RESULT_CANCELED, result(7)) })
        // Status 8 yields no account even with RESULT_OK, and opens an alert whose positive button
        // offers another way in by sending cmdResetPassword.
        assertEquals(null, GoogleAuthentication().handleActivityResult(activity, 801, Activity.RESULT_OK, result(8)))
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(latestAlertText().startsWith("Signing in with Google did not work"))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { "cmdResetPassword" in sent }
        assertNotNull(alert)

        // A sign-in already under way, with an account signed in, gives that account
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(GoogleSignInAccount.fromAccount(Account("ann@mail.example", "com.google")), GoogleSignInOptions.DEFAULT_SIGN_IN)
        assertEquals("ann@mail.example", GoogleAuthentication().handleActivityResult(activity, 801, Activity.RESULT_CANCELED, result(12502))?.email)
        EventBus.getDefault().unregister(this)
    }
}
