/*
 * Exercises the TransferProject sheet opened from AppDiscontinuedActivity's tvTransfer, for
 * several kinds of user. A validated paid user submits straight away, an unvalidated email goes
 * through a mailed-code dialog, and an unpaid eligible user is sent to UpgradeActivity. An expired
 * subscription counts as unpaid, and a repeated request asks to confirm. openSheet builds a fresh
 * activity on each call and stores it in activity, so sheetClosed and the tvTransfer checks read
 * the latest one. Helpers wait for dialogs and fragment views because these appear only after
 * posted work has run.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.widget.TransferProject
import com.dorderio.logos.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TransferProjectTest : AppTest() {
    /**
     * Replaced on each openSheet call; a test that opens the sheet twice keeps only the second
     * activity.
     */
    private lateinit var activity: AppDiscontinuedActivity

    private fun openSheet(): TransferProject {
        activity = Robolectric.buildActivity(AppDiscontinuedActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tvTransfer).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("TRANSFER_PROJECT")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("TRANSFER_PROJECT") as TransferProject
    }

    private fun TransferProject.submit() = requireView().findViewById<View>(R.id.bSubmit).performClick()

    private fun latestAlert(): AlertDialog {
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The code dialog, once its code is mailed and its buttons are wired.
     */
    private fun codeDialog() = latestAlert().also { dialog -> waitFor { dialog.findViewById<View>(R.id.progressMain)?.visibility == View.GONE } }

    private fun sheetClosed() = activity.supportFragmentManager.findFragmentByTag("TRANSFER_PROJECT") == null

    /**
     * Material's TextInputLayout wraps its edit text in an inner frame, so the layout holding the
     * error is two parents up; null means no error is shown.
     */
    private fun AlertDialog.codeError() = findViewById<TextView>(R.id.etCode)!!.let { (it.parent.parent as TextInputLayout).error?.toString() }

    @Test
    fun validatedUserSendsTheTicket() {
        signIn(user("u1", "pro_monthly"))
        val sheet = openSheet()
        // A paid user gets the short step text; the unpaid case in
        // anExpiredSubscriptionCountsAsUnpaid expects the longer one.
        assertEquals("1. Make sure you are signed in with the account that holds your projects", sheet.requireView().findViewById<TextView>(R.id.tvStep1).text.toString())
        assertEquals("7 AI experts at your service", sheet.requireView().findViewById<TextView>(R.id.tvAiExperts).text.toString())
        sheet.submit()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You'll be notified once your account is ready", ShadowToast.getTextOfLatestToast())
        // The sheet closes after the toast, and the activity's tvTransfer then reports the
        // transfer as under way.
        waitFor { sheetClosed() }
        assertTrue(activity.findViewById<TextView>(R.id.tvTransfer).text.startsWith("We are transferring your projects"))
    }

    @Test
    fun unvalidatedEmailIsValidatedWithTheMailedCode() {
        signIn(user("u2", "free"), emailValidated = false)
        val sheet = openSheet()
        assertEquals("1,000 AI credits per month", sheet.requireView().findViewById<TextView>(R.id.tvUpgradeCredit).text.toString())
        sheet.submit()
        val dialog = codeDialog()
        val code = dialog.findViewById<TextView>(R.id.etCode)!!
        // The server refuses this code, which shows the incorrect-code error.
        code.text = "000000"
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { dialog.codeError() != null }
        assertEquals("The code you entered is incorrect", dialog.codeError())
        // The negative button replaces that error with the junk-folder hint while the dialog stays
        // open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { dialog.codeError() == "If you are having trouble locating the email, please check the junk folder" }
        // The code the backend recorded as mailed to this user's address.
        code.text = backend.mailbox["u2@mail.example"]
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !dialog.isShowing }
        waitFor { sheetClosed() }
        assertTrue(activity.findViewById<TextView>(R.id.tvTransfer).text.startsWith("We are transferring your projects"))
    }

    @Test
    fun unpaidEligibleUserGoesToTheUpgradeScreen() {
        signIn(user("u3", "free").put("payment_eligible", true), emailValidated = false)
        openSheet().submit()
        // Read right after the click with no wait: the start of the upgrade screen is already
        // queued.
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, upgrade.component?.className)
        val screen = Robolectric.buildActivity(UpgradeActivity::class.java, upgrade).setup().get()
        screen.findViewById<View>(R.id.bSubscribe).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // Without a billing service under Robolectric, the purchase fails with a toast and no
        // alert dialog.
        assertEquals("The purchase could not be completed", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog() as? AlertDialog)

        // Given the window's insets, the screen keeps its content inside the system bars and its image below the cutout
        val root = screen.findViewById<View>(R.id.llUpgrade)
        // Base padding from the layout, before any insets are applied.
        val padding = root.paddingStart
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 30, 20, 40))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 50, 0, 0)).build())
        // Traced: start grows by the left inset 10, end by the right 20, bottom by 40; the title's
        // top padding becomes the top inset 30 alone, and the image's top margin is the cutout 50
        // plus the base padding.
        assertEquals(listOf(padding + 10, padding + 20, padding + 40, 30, 50 + padding),
            listOf(root.paddingStart, root.paddingEnd, root.paddingBottom, screen.findViewById<View>(R.id.tvUpgradeTitle).paddingTop,
                (screen.findViewById<View>(R.id.ivUpgrade).layoutParams as ViewGroup.MarginLayoutParams).topMargin))
    }

    @Test
    fun anExpiredSubscriptionCountsAsUnpaid() {
        // An expiry already in the past, on a plan that would otherwise be paid.
        signIn(user("u5", "pro_monthly").put("subscription_expiry", "2024-01-01T00:00:00"))
        val sheet = openSheet()
        assertEquals("1. Make sure you are signed in to Dorderio Logos with the account that holds your projects", sheet.requireView().findViewById<TextView>(R.id.tvStep1).text.toString())
        // The upgrade features block shows, as it does for free users.
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.tvUpgradeFeaturesTitle).visibility)
    }

    @Test
    fun aTransferAskedForBeforeAsksToConfirm() {
        signIn(user("u4", "pro_monthly"))
        openSheet().submit()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // A second, new activity; the server has kept the first request, so this submit asks for
        // confirmation instead.
        openSheet().submit()
        val confirm = latestAlert()
        // The confirmation message names the user id that made the earlier request.
        assertNotNull(confirm.findViewById<TextView>(android.R.id.message)?.text?.toString()?.takeIf { "requested by u4" in it })
    }
}
