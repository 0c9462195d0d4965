package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Asset
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.offerSupport
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.toast
import com.dorderio.logos.R

/**
 * The order's media are licensed and their files are there: says how many, and hands the licensed
 * assets to the payment screen, which closes once its whole cart is licensed.
 */
internal fun showLicensedResult(
    payment: LicensePaymentScreen,
    activity: ToolbarActivity,
    licensed: List<EditableMedia>,
    assetsByLicenseId: Map<String, Collection<Asset>>
) {
    activity.toast(activity.resources.getQuantityString(R.plurals.p_d_images_licensed, licensed.size, licensed.size))
    payment.isPaying = false
    payment.onLicenseAssets(assetsByLicenseId, assetsByLicenseId.values.flatten(), payment.orderParams(), payment.itemsToLicense.all { it.licenseId in assetsByLicenseId })
}

/**
 * A licensed file is not there: the order fails (onLicenseFailed) and support is offered.
 */
internal fun showLicenseError(activity: ToolbarActivity, payment: LicensePaymentScreen) {
    payment.onLicenseFailed()
    activity.offerSupport("license_issue") {
        activity.contactSupport(Support.PURCHASE, withLogs = true) { it.put("reason", "license_issue") }
    }
}
