/*
 * Checks the sunset screen that the app's launcher intent opens. It covers the texts and offer a
 * signed-in user sees, what a guest sees and where the guest's close button leads, the exit on
 * close that a config flag turns on, and the intents the buttons start. Each test signs in, or
 * changes and fetches config, before launch(), and checks the screen right after setup. Links are
 * compared as the exact strings the started intents carry; those strings are built from the offer
 * plan, the user id and the control that was tapped.
 */
package com.dorderio.app

import android.content.pm.PackageInfo
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.CommandEvent
import com.dorderio.logos.R
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class AppDiscontinuedActivityTest : AppTest() {
    /**
     * Also asserts that the package's launcher intent points at this activity, so every test
     * starts the screen the way the home screen would.
     */
    private fun launch(): AppDiscontinuedActivity {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(AppDiscontinuedActivity::class.java.name, launcher.component?.className)
        return Robolectric.buildActivity(AppDiscontinuedActivity::class.java, launcher).setup().get()
    }

    /**
     * Reads a TextView's text as a plain String for the equality checks below.
     */
    private fun AppDiscontinuedActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A monthly pro user with a discount offer: the percentage goes into the offer line, and the
     * plan gives the links' flow with _discount appended (pro_plus_monthly becomes
     * pro_plus_monthly_discount).
     */
    private fun offerUser() = user("u1", "pro_monthly").put("subscription_expiry", "2027-03-03T00:00:00")
        .put("stripe_discount_offer", 30).put("stripe_discount_plan", "pro_plus_monthly")

    @Test
    fun showsTheSunsetScreen() {
        signIn(offerUser())
        val activity = launch()
        assertEquals("Fluer Logo", activity.text(R.id.tvAppName))
        assertEquals("AI logo generator", activity.text(R.id.tvAppSubtitle))
        // Checks, by its resource id, which resource the icon drawable was created from.
        assertEquals(2131231009, shadowOf(activity.findViewById<ImageView>(R.id.ivIcon).drawable).createdFromResId)
        assertTrue(activity.text(R.id.tvDescription), activity.text(R.id.tvDescription).startsWith("As of March 3rd, we will be discontinuing"))
        assertEquals("Tap Get the offer for 30% off the AI Pro plan.", activity.text(R.id.tvOffer))
        assertEquals("Get the offer", activity.text(R.id.bGetOffer))
        assertTrue(activity.text(R.id.tvTransfer).startsWith("If you'd like to transfer your current projects, see the details"))
        assertTrue(activity.text(R.id.tvDorderio).startsWith("If you'd like to access your current projects"))
        // For this signed-in user the close button is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bClose).visibility)
        // Robolectric's captured log is searched for the show event, logged under the Analytics
        // tag with the app and user id.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "show sunset screen {app=dorderioLogo, user_id=u1}" })
    }

    @Test
    fun guestClosesIntoSignIn() {
        // No signIn here, so the screen runs for a guest.
        val activity = launch()
        assertEquals("Try Fluer Logo", activity.text(R.id.bGetOffer))
        // A guest gets no offer line, and the main button reads as a try button instead.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvOffer).visibility)
        activity.findViewById<View>(R.id.bClose).performClick()
        assertEquals("Try logging in with a registered user", ShadowToast.getTextOfLatestToast())
        // Close sends the guest to the sign-in screen, which is then built from that very intent,
        // so any extras it carries take effect.
        val signIn = shadowOf(activity).nextStartedActivity
        assertEquals(AuthenticationActivity::class.java.name, signIn.component?.className)
        val screen = Robolectric.buildActivity(AuthenticationActivity::class.java, signIn).setup().get()
        // On the sign-in screen opened this way, neither log in nor sign up is enabled.
        assertFalse(screen.findViewById<View>(R.id.bLogIn).isEnabled || screen.findViewById<View>(R.id.bSignUp).isEnabled)
        // The close command finishes the sign-in screen.
        CommandEvent("cmdCloseSignInActivities").send()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun closeEndsTheAppOnceItIsDiscontinued() {
        // The flag lives in the backend's sunset config, and the app only sees it after
        // fetchConfig, so both lines must run before launch.
        backend.config.getJSONObject("sunset").put("exit_on_close", true)
        fetchConfig()
        val activity = launch()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bClose).visibility)
        // checkExit throws, so System.exit becomes an exception that carries its status instead of
        // ending the test run; checkPermission is left empty so that every other check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: Permission) {}
        })
        try {
            // Back, with exit_on_close set, exits with status 0.
            assertEquals("exit 0", assertThrows(SecurityException::class.java) { activity.onBackPressedDispatcher.onBackPressed() }.message)
        } finally {
            // Reset in finally so that later tests run without the exit trap.
            System.setSecurityManager(null)
        }
    }

    @Test
    fun offerOpensThePricingPageOrTheInstalledApp() {
        signIn(offerUser())
        val activity = launch()
        activity.findViewById<View>(R.id.bGetOffer).performClick()
        // The offer link is started asynchronously, hence the wait before the started intent is
        // read.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(
            "https://pricing.example/pricing/?upgrade&flow=pro_plus_monthly_discount&reason=logo_sunsetting_discontinued_screen_Get_Offer&source_app=dorderioLogo&source_user_id=u1",
            shadowOf(activity).nextStartedActivity.dataString
        )
        // Once the target package is installed, a tap on the description opens that app through
        // its own deep link. The link keeps the same flow and source fields, and the tapped
        // control is named in its path.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.fluer.logo" })
        activity.findViewById<View>(R.id.tvDescription).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val app = shadowOf(activity).nextStartedActivity
        assertEquals("com.fluer.logo", app.`package`)
        assertEquals(
            "dorderio.apps://fluer-logo/upgrade/logo sunsetting discontinued screen Main Description?flow=pro_plus_monthly_discount&source_app=dorderioLogo&source_user_id=u1",
            app.dataString
        )
    }

    @Test
    fun downloadOpensTheStoreWithoutAnOffer() {
        // A user without the discount fields.
        signIn(user("u2", "pro_monthly"))
        val activity = launch()
        activity.findViewById<View>(R.id.bDownload).performClick()
        // Download opens the store page for the package through a market link.
        assertEquals("market://details?id=com.fluer.logo", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun unlockingProHidesTheOffer() {
        signIn(offerUser())
        val activity = launch()
        // The unlock command hides both the offer line and its button and shows the create-account
        // text.
        CommandEvent("cmdNotifyProUnlocked").send()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvOffer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bGetOffer).visibility)
        assertEquals("Create an account to get started and keep your work in one place.", activity.text(R.id.tvCreateAccount))
    }
}
