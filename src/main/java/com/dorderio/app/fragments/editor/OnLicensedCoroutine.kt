/*
 * Pings the licensed URL of the first asset in each license group, falling back to its purchase
 * URL, then reports the outcome on the main dispatcher. Once a ping yields false or null, later
 * groups are skipped; a final null shows neither result nor error.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Asset
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.utilities.ping
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.onLicensedCoroutine(
    assetsByLicenseId: Map<String, Collection<Asset>>,
    activity: ToolbarActivity,
    payment: LicensePaymentScreen,
    licensed: List<EditableMedia>
) {
    var success: Boolean? = true

    // first() throws if any license's asset collection is empty.
    for (m in assetsByLicenseId.values.asSequence().map { it.first() }) {
        if (success == true) {
            val licensedUrl = m.getLicensedUrl(activity)

            // An empty or null licensed URL leaves success true, so the purchase fallback only
            // runs after a ping returned false.
            if (!licensedUrl.isNullOrEmpty())
                success = ping(licensedUrl) {
                }

            // Fall back to the purchase URL when the licensed URL failed
            if (success == false) {
                val purchaseUrl = m.getPurchaseUrl()
                if (purchaseUrl.isNotEmpty())
                    success = ping(purchaseUrl) {
                    }
            }
        }
    }

    when (success) {
        true -> {
            withContext(mainDispatcher()) {
                showLicensedResult(payment, activity, licensed, assetsByLicenseId)
            }
        }
        false -> {
            withContext(mainDispatcher()) {
                showLicenseError(activity, payment)
            }
        }
        else -> Unit
    }
}
