/*
 * Asks the FLUER app to unlock a feature, passing along this app's URL scheme. It opens the
 * installed app directly, or goes through a dynamic link when the app is not installed.
 */
package com.dorderio.app.activity

import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.applyDynamicLinkOverride
import com.dorderio.app.utilities.openApp
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.openUrl
import com.dorderio.logos.R

internal suspend fun UpgradeActivity.unlockViaFluer(unlockFeatureViaFluer: String) {
    val scheme = getStringResource(R.string.app_scheme)

    if (App.FLUER.isInstalled(this))
        openApp(App.FLUER, "unlock?unlock=$unlockFeatureViaFluer&scheme=$scheme", false)
    else {
        val dynamicLinkBase = applyDynamicLinkOverride("fluerapp")
        // The link parameter carries the same unlock and scheme query in percent-encoded form, and
        // apn gives FLUER's package name.
        openUrl("https://${dynamicLinkBase}.page.link/?link=https%3A%2F%2Fpartner-app.example%2Fcreate%2F%3Funlock%3D$unlockFeatureViaFluer%26scheme%3D$scheme&apn=${App.FLUER.packageName()}&${App.FLUER.linkParameters(linkSource())}")
    }
}
