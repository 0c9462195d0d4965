/*
 * Unlocks a feature through the app whose scheme matches the origin scheme. If that app is missing
 * or unavailable, the failure handler runs. If the sign-up unlock was already used, an alert says
 * so and offers one button whose handler does nothing. Otherwise the origin app opens at an unlock
 * path that names the feature type, with a callback that records a sign_up_unlock event.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.base.string
import androidx.appcompat.app.AlertDialog

import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showDialog
import com.dorderio.logos.R

suspend fun Activity.unlockFeatureViaFluer(type: String, originScheme: String) {
    val originApp = App.entries.firstOrNull { it.scheme == originScheme }

    if (originApp != null && originApp.isAvailable(this)) {
        when {
            usedOneTimeKeys().contains("sign_up_unlock") -> {
                // The stored user email fills the format argument of the alert.
                val plural = sharedPrefs().string("user_email")

                showDialog(
                    alertCompat(
                        getFormattedString(R.string.you_have_already_used_s_once_to_unlock_a_feature, plural),
                        when (type) {
                            "br" -> R.string.remove_background_for_free
                            "export" -> R.string.download_for_free
                            else -> null
                        }?.let { getStringResource(it) },
                        AlertBuilder<AlertDialog>::bindUnlockHandler
                    )
                )
            }
            else -> {
                openOriginApp(this, originApp, "unlock?unlock=$type", false, onSignUp = ::openSignUpUnlock)
            }
        }
    } else {
        handleUnlockFailure(this)
    }
}

private fun AlertBuilder<AlertDialog>.bindUnlockHandler() {
    negativeButton(::onDialogCancelled)
}

private fun onDialogCancelled(di: DialogInterface) {
    // Do nothing
}

private fun openSignUpUnlock() {
    logSignUpUnlock()
}

private fun logSignUpUnlock() {
    "sign_up_unlock".markUsed()
}
