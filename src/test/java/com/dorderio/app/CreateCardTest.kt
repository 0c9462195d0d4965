/*
 * Tests the screen that creates a business card from the signed-in user's profile, hosted in
 * ContainerActivity. Opening the screen posts the card to the test backend, fills the preview from
 * the profile and then sets the continue button's label. A refused card leaves the placeholder in
 * view and turns the button into a retry. While a request is outstanding, back is consumed;
 * otherwise back is left to the host.
 */
package com.dorderio.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.businesscard.main.CreateCard
import com.dorderio.app.model.Event
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.logos.R
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CreateCardTest : AppTest() {
    /**
     * Robolectric starts no content provider of the manifest by itself; Picasso's gives it its context.
     */
    @Before
    fun startPicasso() {
        // The authority passed must be the one the manifest gives Picasso's provider, so that the
        // provider is started under that name.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dorderio.logos.com.squareup.picasso")
    }

    /**
     * An instance of the card screen is created only to read its class name, which the host
     * activity uses to build the fragment.
     */
    private fun open() = Robolectric.buildActivity(
        ContainerActivity::class.java,
        Intent().putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, Screen.CREATE_CARD.create().javaClass.name)
    ).setup().get()

    private fun ContainerActivity.screen() = supportFragmentManager.fragments.first { it is CreateCard } as CreateCard

    private fun ContainerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun cardIsCreatedWithItsQrCodeOnceAndAFreeUserIsSentToActivate() {
        signIn(user("u1", "free").put("name", "Ann Lee").put("job_title", "Designer").put("phone", "+1 555 0100")
            .put("company", JSONObject().put("id", 1).put("name", "Acme")))
        val activity = open()
        // The card counts as ready once it is visible and the QR loading overlay is gone.
        waitFor { activity.findViewById<View>(R.id.vCard).visibility == View.VISIBLE && activity.findViewById<View>(R.id.flQrLoading).visibility == View.GONE }
        // showedToast looks through every toast shown, so the earlier progress toast is found even
        // though the success toast is the latest.
        assertTrue(ShadowToast.showedToast("Creating card…"))
        assertEquals("Card was successfully created", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vShimmer).visibility)
        // Each field comes from the signed-in profile. The website row is hidden because the
        // profile has none.
        assertEquals(listOf("Ann Lee", "Designer", "Acme", "u1@mail.example", "+1 555 0100"),
            listOf(R.id.tvName, R.id.tvJobTitle, R.id.tvCompanyName, R.id.tvEmail, R.id.tvPhone).map { activity.text(it) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvWebsite).visibility)
        assertTrue(activity.findViewById<ImageView>(R.id.ivPreviewStub).drawable is BitmapDrawable)
        assertEquals("Activate my digital card", activity.text(R.id.bContinue))
        // Exactly one card was stored, and it carries the profile's name.
        val card = backend.cards.values.single()
        assertEquals("Ann Lee", card.getString("name"))
        // false means back is not consumed, because no request is outstanding once the card
        // exists.
        assertFalse(activity.screen().onBackPressed())

        // Continue does not make a second card; a free user's second card needs activating.
        activity.findViewById<View>(R.id.bContinue).performClick()
        // An always-true wait only lets pending work run once before the card count is checked.
        waitFor { true }
        assertEquals(1, backend.cards.size)
        val again = open()
        // Opening the screen again as a free user starts the upgrade activity to activate the
        // card.
        waitFor { shadowOf(again).nextStartedActivity?.also { assertEquals(UpgradeActivity::class.java.name, it.component!!.className) } != null }
        assertEquals("Activate my digital card", again.text(R.id.bContinue))
    }

    @Test
    fun refusedCardToastsTheReasonAndOffersRetry() {
        // This profile has no name, so the backend refuses the card with the reason shown in the
        // toast.
        signIn(user("u2", "free"))
        val activity = open()
        waitFor { activity.findViewById<View>(R.id.bContinue).visibility == View.VISIBLE }
        assertEquals("Add your name to your profile to make a card", ShadowToast.getTextOfLatestToast())
        assertEquals("Retry", activity.text(R.id.bContinue))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vCard).visibility)
        // The placeholder shimmer stays visible in place of the card.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vShimmer).visibility)
        assertFalse(activity.screen().onBackPressed())

        // Retry asks again; back is blocked until the answer comes.
        whileHeld("POST cards") {
            activity.findViewById<View>(R.id.bContinue).performClick()
            // true means back is consumed while the retry request is outstanding.
            assertTrue(activity.screen().onBackPressed())
        }
        waitFor { activity.findViewById<View>(R.id.bContinue).visibility == View.VISIBLE }
        assertEquals("Retry", activity.text(R.id.bContinue))
        // So does a Pro unlock.
        whileHeld("POST cards") {
            // The Pro unlock event also makes the screen ask again, with the same blocking of
            // back.
            Event("cmdNotifyProUnlocked").send()
            assertTrue(activity.screen().onBackPressed())
        }
        waitFor { activity.findViewById<View>(R.id.bContinue).visibility == View.VISIBLE }
    }
}
