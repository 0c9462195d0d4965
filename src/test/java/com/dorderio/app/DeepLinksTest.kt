/*
 * Tests the deep links that RedirectActivity receives and the screens they lead to. One link kind
 * unlocks a feature through a partner app, checking a one-time key. The other continues into a new
 * workspace. The tests also cover the full-screen web container, the business upgrade screen for
 * members, and the upgrade screen's partner unlock and inset handling. Each link is opened through
 * package resolution, so the manifest's intent filters are exercised. Dialog and toast shadows are
 * reset per link, so that alert() and toast() see only what that link produced.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.UpgradeBusinessAsMemberActivity
import com.dorderio.app.activity.UpgradeInsetsListener
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.activity.unlockViaFluer
import com.dorderio.app.fragments.WebScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.utilities.usedOneTimeKeys
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.logos.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class DeepLinksTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Opens the link as Android does: the activity whose intent filter takes it.
     */
    private fun open(link: String): RedirectActivity {
        // Resetting here means alert() and toast() cannot return a dialog or toast left by the
        // previous link.
        ShadowDialog.reset()
        ShadowToast.reset()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        // setPackage limits resolution to this app, and the assertion checks that the manifest's
        // filters route the link to RedirectActivity.
        assertEquals(RedirectActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        return Robolectric.buildActivity(RedirectActivity::class.java, intent).setup().get()
    }

    private fun alert(): AlertDialog {
        // The dialog can appear after the activity is set up, so the wait lasts until its message
        // view exists.
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message) != null }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * Registering the partner's package with the shadow package manager makes the app see it as
     * installed.
     */
    private fun installFluer() = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.fluer.app" })

    private fun toast(): String {
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun unlockLinkGoesToTheOriginAppOnceOrUnlocksHereForARegisteredAccount() {
        // Pointing the API at an address with no server gives the connection-error toast, and the
        // activity finishes.
        sharedPrefs().edit().putString("api_url", "http://localhost:1/").apply()
        var activity = open("dorderio.apps://dorderio-logo/unlock?unlock=export&scheme=fluer")
        assertEquals("Check your connection and try again", toast())
        assertTrue(activity.isFinishing)
        sharedPrefs().edit().putString("api_url", backend.url).apply()

        // A guest (the temporary account the link makes): the origin app, missing, unknown, then installed
        activity = open("dorderio.apps://dorderio-logo/unlock?unlock=export&scheme=fluer")
        // The partner app is not installed yet, so the link answers with an alert.
        assertEquals("The app that sent you here is not installed on this device.", alert().message())
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.isFinishing }
        // A token exists after the alert is accepted, so the link signed in a guest account.
        assertTrue(Credentials.token() != null)
        installFluer()
        // An unknown scheme gets the same alert even once the partner app is installed.
        open("dorderiologo://unlock?unlock=export&scheme=nope").also { assertTrue(alert().message().startsWith("The app that sent")) }
        activity = open("dorderio.apps://dorderio-logo/unlock?unlock=export&scheme=fluer")
        waitFor { activity.isFinishing }
        val origin = shadowOf(activity).nextStartedActivity
        // The origin link keeps the unlock value but drops the scheme parameter, and is aimed at
        // the partner package.
        assertEquals("dorderio.apps://fluer/unlock?unlock=export", origin.dataString)
        assertEquals("com.fluer.app", origin.`package`)
        assertTrue("sign_up_unlock" in usedOneTimeKeys())

        // Once used, the key stays used, for a registered account too
        signIn(user("ann", "free").put("name", "Ann"))
        activity = open("dorderio.apps://dorderio-logo/unlock?unlock=export&scheme=fluer")
        // A registered account is refused once the key is used. The message names the account's
        // e-mail, and nothing is started.
        assertEquals("You have already used ann@mail.example once to unlock a feature.", alert().message())
        assertEquals("Download for free", alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)

        // A registered account whose key is unused gets the unlock here
        usagePrefs.edit().clear().apply()
        activity = open("dorderio.apps://dorderio-logo/unlock?unlock=br&scheme=fluer")
        // The toast greets the account's name, and the upgrade activity is started with the
        // UNLOCKED_VIA_FLUER flag.
        assertEquals("Thanks, Ann! Your feature is unlocked.", toast())
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, upgrade.component?.className)
        assertTrue(upgrade.getBooleanExtra("UNLOCKED_VIA_FLUER", false))
        assertTrue(activity.isFinishing && "sign_up_unlock" in usedOneTimeKeys())
    }

    @Test
    fun workspaceLinkContinuesANewWorkspaceOrOpensTheUpgrade() {
        // Clearing the industries forces the link to fetch them; the backend supplies four.
        Cache.industries = null
        var activity = open("dorderio.apps://dorderio-logo/workspace?workspace=acme&campaign=spring")
        waitFor { activity.isFinishing }
        assertEquals(4, Cache.industries?.size)
        // With workspace=acme, the activity ends by opening the store listing through a market:
        // link.
        assertEquals("market://details?id=com.dorderio.app", shadowOf(activity).nextStartedActivity.dataString)

        activity = open("dorderiologo://workspace?workspace=restaurants&campaign=spring")
        waitFor { activity.isFinishing }
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(UpgradeActivity::class.java.name, upgrade.component?.className)
        // With workspace=restaurants, the upgrade opens instead. Its reason is built from the two
        // query values: "Create workspace restaurants from spring".
        assertEquals("Create workspace restaurants from spring", upgrade.getStringExtra("argReason"))

        // A failed fetch: the network error
        Cache.industries = null
        sharedPrefs().edit().putString("api_url", "http://localhost:1/").apply()
        activity = open("dorderio.apps://dorderio-logo/workspace?workspace=acme")
        assertEquals("Check your connection and try again", toast())
        waitFor { activity.isFinishing }
        // With the fetch failing, only the error toast appears, and nothing is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun webContainerShowsTheUrlFullScreen() {
        val url = "https://help.example/page"
        val activity = Robolectric.buildActivity(
            WebContainerActivity::class.java,
            Intent(app, WebContainerActivity::class.java).putExtra(WebScreen.ARG_URL, url)
        ).setup().get()
        // The web screen is the fragment placed in the core content container.
        val screen = activity.supportFragmentManager.findFragmentById(com.dorderio.core.R.id.contentContainer) as ScreenFragment
        assertEquals(Screen.WEB, screen.screen)
        assertEquals(url, shadowOf(screen.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        val toolbar = activity.findViewById<Toolbar>(com.dorderio.core.R.id.toolbar)
        // Full screen here means a transparent toolbar background and no title.
        assertEquals(Color.TRANSPARENT, (toolbar.background as ColorDrawable).color)
        assertNull(toolbar.title)
    }

    @Test
    fun businessUpgradeAsMemberClosesIntoTheSettingsOncePremium() {
        fun member(plan: String) = signIn(user("m1", "free").put("company", JSONObject().put("id", 7).put("name", "Acme").put("plan", plan)))
        fun open() = Robolectric.buildActivity(UpgradeBusinessAsMemberActivity::class.java, Intent(app, UpgradeBusinessAsMemberActivity::class.java)).setup().get()
        member("free")
        var activity = open()
        // While the company is on the free plan, the message says only an admin can upgrade, and
        // OK just closes the screen.
        assertTrue(activity.findViewById<TextView>(R.id.tvMessage).text.startsWith("Only an admin of Acme can upgrade it"))
        activity.findViewById<View>(R.id.bOk).performClick()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)

        member("business")
        activity = open()
        assertTrue(activity.findViewById<TextView>(R.id.tvMessage).text.startsWith("Acme is on a Business plan"))
        activity.findViewById<View>(R.id.bOk).performClick()
        // Once the company is on the business plan, OK opens settings and closes this screen, and
        // settings stays open.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        assertTrue(activity.isFinishing)
        assertFalse(Robolectric.buildActivity(SettingsActivity::class.java, settings).setup().get().isFinishing)
    }

    @Test
    fun upgradeUnlocksThroughFluerAndTakesTheInsets() {
        val activity = Robolectric.buildActivity(
            UpgradeActivity::class.java,
            Intent(app, UpgradeActivity::class.java).putExtra("argReason", "Remove background")
        ).setup().get()
        // Without the partner app installed, the unlock opens a web link. Its query carries the
        // encoded create link with unlock and scheme values, the partner package, and tracking
        // values built from the app name and the upgrade reason.
        runBlocking { activity.unlockViaFluer("br") }
        assertEquals(
            "https://fluerapp.page.link/?link=https%3A%2F%2Fpartner-app.example%2Fcreate%2F%3Funlock%3Dbr%26scheme%3Ddorderiologo&apn=com.fluer.app&utm_source=Dorderio%20Logos&utm_medium=app&utm_campaign=Remove%20background",
            shadowOf(activity).nextStartedActivity.dataString
        )
        installFluer()
        runBlocking { activity.unlockViaFluer("export") }
        val fluer = shadowOf(activity).nextStartedActivity
        // With the partner app installed, the unlock opens it directly, naming this app's scheme
        // so the partner can link back.
        assertEquals("dorderio.apps://fluer/unlock?unlock=export&scheme=dorderiologo", fluer.dataString)
        assertEquals("com.fluer.app", fluer.`package`)

        // The listener writes the left and top insets it receives into these holders.
        val left = Ref.IntRef()
        val top = Ref.IntRef()
        val close = ImageView(activity).apply { layoutParams = ViewGroup.MarginLayoutParams(10, 10) }
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The system bars report 4 left, 50 top, 6 right and 40 bottom.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(4, 50, 6, 40)).build()
        // The results below add each inset to a number passed here: start 4+10=14, end 6+20=26,
        // bottom 40+30=70. The close button's top margin is 50+5=55, and the credit text's top
        // padding is the bare top inset, 50.
        UpgradeInsetsListener(left, { null }, activity, R.id.tvUpgradeCredit, top, close, 10, 20, 30, 5).invoke(root, insets)
        assertEquals(listOf(4, 50), listOf(left.element, top.element))
        assertEquals(listOf(14, 26, 70), listOf(root.paddingStart, root.paddingEnd, root.paddingBottom))
        assertEquals(50, activity.findViewById<View>(R.id.tvUpgradeCredit).paddingTop)
        assertEquals(55, (close.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
    }
}
