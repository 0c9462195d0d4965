/*
 * Drives the referral sheet in a ContainerActivity under Robolectric and checks its two modes:
 * opened for a download it unlocks the export, and opened from the menu it earns AI credits. The
 * test registers itself on the default EventBus, so onEvent records each broadcast Event command
 * in sent, and assertions read that list. open shows the sheet and returns its view once the
 * fragment has one. shareAndComeBack then plays the round trip through the chooser, stopping the
 * activity, delivering RESULT_OK and resuming it, so the sheet sees a return from another app. The
 * export case runs first, and its cancel event is counted again at the end.
 */
package com.dorderio.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.Referral
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.logos.R
import de.greenrobot.event.EventBus
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ReferralTest : AppTest() {
    /**
     * Commands in arrival order with duplicates kept, so count can tell how often one command was
     * sent.
     */
    private val sent = mutableListOf<String>()

    @Suppress("unused")
    fun onEvent(event: Event) {
        sent += event.command
    }

    /**
     * Built lazily on first use, which comes in open after the test has called signIn; setup()
     * takes the activity to resumed.
     */
    private val controller by lazy { Robolectric.buildActivity(ContainerActivity::class.java).setup() }
    private val activity get() = controller.get()

    private fun open(reason: String): View {
        // The reason picks the sheet's mode: "Download PNG" gives the "Export" badge and "Menu"
        // gives the credits badge, as the assertions below check.
        activity.show(DialogScreen.REFERRAL, "argReason" to reason, "argDialogId" to 7L)
        // Waits for the fragment's view, not only the fragment, because the fragment is found by
        // tag before its view exists.
        waitFor { (activity.supportFragmentManager.findFragmentByTag("REFERRAL") as? Referral)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("REFERRAL")!!.requireView()
    }

    private fun sheetClosed() = activity.supportFragmentManager.findFragmentByTag("REFERRAL") == null

    /**
     * Shares through the chooser and comes back from the other app; gives the chooser.
     */
    private fun shareAndComeBack(sheet: View): Intent {
        sheet.findViewById<View>(R.id.bShare).performClick()
        // Peeks so the wait leaves the queue intact, then takes the chooser from the for-result
        // queue.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // Also drains the plain started-activity queue, so the later wait for CreditRewardActivity
        // sees only new starts.
        shadowOf(activity).nextStartedActivity
        // Stopping and restarting the activity around the result makes the sheet see the user
        // leave for the other app and come back.
        controller.pause().stop()
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        controller.restart().resume()
        // Advances the main looper by 600 ms so callbacks posted with delays up to that long have
        // run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return chooser
    }

    @Test
    fun sharingUnlocksTheExportOrEarnsCredits() {
        // One AI credit allows exactly one regenerate, and one referral left makes the second
        // credit share hit the limit.
        val user = user("r1", "free").put("ai_credits", 1).put("referrals_left", 1)
        signIn(user)
        EventBus.getDefault().register(this)
        // Two packages resolve ACTION_SEND for text/plain; the chooser is expected to exclude only
        // the second one.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            listOf("com.friend.chat", "com.spam.share").map { ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = it; name = "$it.Share" } } })

        // Export: dismissed without sharing, then unlocked by a share.
        open("Download PNG")
        (activity.supportFragmentManager.findFragmentByTag("REFERRAL") as Referral).dismiss()
        // Dismissing without sharing must broadcast the cancel command.
        waitFor { "cmdShareLoveCancelled" in sent }
        var sheet = open("Download PNG")
        assertEquals("Export", sheet.findViewById<TextView>(R.id.tvBadge).text.toString())
        val chooser = shareAndComeBack(sheet)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.map { (it as ComponentName).packageName }
        assertEquals(listOf("com.spam.share"), excluded)
        waitFor { "cmdNotifySharedLove" in sent && sheetClosed() }
        assertTrue(usagePrefs.getBoolean("sharing_unlock", false))
        // Still one: the successful share did not also send a cancel.
        assertEquals(1, sent.count { it == "cmdShareLoveCancelled" })

        // Credits: one AI rewrite, then none left; a share earns credits, the next hits the limit.
        sheet = open("Menu")
        assertEquals("500 Dorderio Logos AI credits", sheet.findViewById<TextView>(R.id.tvBadge).text.toString())
        sheet.findViewById<View>(R.id.bRegenerate).performClick()
        waitFor { sheet.findViewById<View>(R.id.progressBubble).visibility == View.GONE }
        assertTrue(sheet.findViewById<TextView>(R.id.tvMessage).text.startsWith("I design my logos"))
        sheet.findViewById<View>(R.id.bRegenerate).performClick()
        // The second regenerate, with the credit spent, hides the button and shows a toast.
        waitFor { sheet.findViewById<View>(R.id.bRegenerate).visibility == View.GONE }
        assertEquals("You don't have enough credits", ShadowToast.getTextOfLatestToast())
        shareAndComeBack(sheet)
        waitFor { shadowOf(activity).peekNextStartedActivity()?.component?.className == CreditRewardActivity::class.java.name }
        shadowOf(activity).nextStartedActivity
        // The reward is AI credits, not the credits that buy stock media
        assertEquals(listOf(50, 0), listOf(user.getInt("ai_credits"), user.optInt("credits")))
        shareAndComeBack(sheet)
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.contains("monthly limit"))
        // drop(1) skips the expected first cancel; none of the later shares may be reported as
        // cancelled.
        assertFalse("cmdShareLoveCancelled" in sent.drop(1))
        EventBus.getDefault().unregister(this)
    }
}
