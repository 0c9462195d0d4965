/*
 * Sorts SkuDetails by the index of n() in skuOrder.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.SkuDetails
import java.util.Comparator

class SkuIndexComparator(private val skuOrder: List<String>): Comparator<SkuDetails> {
    /**
     * A value missing from skuOrder gets index -1, so it sorts before every listed value.
     */
    override fun compare(o1: SkuDetails, o2: SkuDetails): Int =
        compareValues(skuOrder.indexOf(o1.n()), skuOrder.indexOf(o2.n()))
}
