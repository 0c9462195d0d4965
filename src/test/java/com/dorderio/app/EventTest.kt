/*
 * Checks that events reach the AppDiscontinuedActivity sunset screen: its offer views, shown for a
 * user with a discount offer, are hidden once UpgradeActivity reports a purchase or a
 * cmdNotifyProUnlocked event is delivered. sunsetScreenWithOffer confirms the offer button starts
 * out visible, so each test asserts a change from that state.
 */
package com.dorderio.app

import android.os.Looper
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Event
import com.dorderio.logos.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EventTest : AppTest() {
    private fun sunsetScreenWithOffer(): AppDiscontinuedActivity {
        // The discount offer and plan on the user are what make the offer button show.
        signIn(user("u1", "pro_monthly").put("stripe_discount_offer", 30).put("stripe_discount_plan", "pro_plus_monthly"))
        return Robolectric.buildActivity(AppDiscontinuedActivity::class.java).setup().get().also {
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.bGetOffer).visibility)
        }
    }

    @Test
    fun aPurchaseOnTheUpgradeScreenReachesTheSunsetScreen() {
        val sunset = sunsetScreenWithOffer()
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java).setup().get()
        // Play reports the plan bought.
        upgrade.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(Purchase("{}", "")))
        assertTrue(upgrade.isFinishing)
        assertEquals(View.GONE, sunset.findViewById<View>(R.id.bGetOffer).visibility)
        assertEquals(View.GONE, sunset.findViewById<View>(R.id.tvOffer).visibility)
    }

    @Test
    fun aDelayedEventArrivesOnceItsDelayHasPassed() {
        val sunset = sunsetScreenWithOffer()
        Event("cmdNotifyProUnlocked").send(500L)
        // At 499 ms the event is still waiting; one more millisecond delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(View.VISIBLE, sunset.findViewById<View>(R.id.bGetOffer).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.GONE, sunset.findViewById<View>(R.id.bGetOffer).visibility)
    }
}
