package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toast
import com.dorderio.logos.R

fun Fragment.showGenericError() = context.showError()

/**
 * Tells the user that something went wrong; nothing without a context.
 */
fun Context?.showError() {
    this?.toast(R.string.something_went_wrong_please_try_again)
}

/**
 * Tells the user that the server could not be reached.
 */
fun Activity.showNetworkError() {
    toast(R.string.check_your_connection_and_try_again)
}

/**
 * Tells the user that the app a link came from is unknown here or not installed; null when the
 * dialog could not be shown.
 */
fun Activity.showAppNotInstalledDialog(): AlertDialog? =
    alertCompat(R.string.the_app_that_sent_you_here_is_not_installed) { positiveButton { } }.showDialog()

/**
 * Tells the user the message; the reason names what it is about in the app's analytics.
 */
fun Activity.showToast(reason: String, message: String) {
    Analytics.track("Toast shown", mapOf("reason" to reason))
    toast(message)
}
