/*
 * Runs BillingHelper in an environment where Play billing cannot connect and checks how it fails.
 * Setup reports a non-OK result and the helper reports billing as unavailable. An inventory query
 * still calls back, with a non-OK result and no products, purchases or purchase history.
 */
package com.dorderio.app

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.utilities.BillingHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class BillingTest : AppTest() {
    @Test
    fun withoutThePlayStoreNothingIsBought() {
        val billing = BillingHelper()
        var setup: BillingResult? = null
        // Setup answers through the callback, which can arrive later, so the test waits for it.
        billing.initialize(RuntimeEnvironment.getApplication()) { setup = it }
        waitFor { setup != null }
        assertNotEquals(BillingClient.BillingResponseCode.OK, setup!!.responseCode)
        assertFalse(billing.isSetupDone())
        assertTrue(billing.isBillingUnavailable())

        var inventory: Triple<BillingResult?, List<SkuDetails>, List<Purchase>>? = null
        // Even without setup, the query still calls back; the result, products and purchases are
        // captured together.
        billing.queryInventory(listOf("credits_100"), listOf("pro_plus_monthly", "pro_plus_yearly")) { result, skus, purchases -> inventory = Triple(result, skus, purchases) }
        waitFor { inventory != null }
        assertNotEquals(BillingClient.BillingResponseCode.OK, inventory!!.first!!.responseCode)
        // A sum of zero means both the product list and the purchase list are empty.
        assertEquals(0, inventory!!.second.size + inventory!!.third.size)
        assertTrue(billing.purchaseHistorySkus.isEmpty())
        // Disconnects even though setup failed.
        billing.disconnect()
    }
}
