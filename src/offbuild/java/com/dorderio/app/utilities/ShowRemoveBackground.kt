/*
 * Supplies a stock-item handler that starts the remove-background upgrade flow.
 */
package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.StockItem
import com.dorderio.core.util.providerId

/**
 * Premium users get requestUpgrade; others get a direct purchase that uses the item's license
 * provider.
 */
val Fragment.showRemoveBackground
    get() = { item: StockItem ->
        if (hasPaidSubscription())
            activity.requestUpgrade("Remove background from stock")
        else
            activity.launchUpgrade(
                "Remove background from stock",
                directPurchase = true,
                providerId = item.licenseId.providerId,
                source = this
            )
    }
