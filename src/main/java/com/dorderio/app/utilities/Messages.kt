package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.widget.CheckBox
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.core.base.put
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.createAlert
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

/**
 * Shows the message with a "Don't show again" box under it; ticking the box sets the pref key in
 * the user's prefs, which the callers read to show no dialog the next time. init adds the buttons
 * and gets the box. Null when the dialog could not be shown.
 */
fun Context.showDoNotShowAgainDialog(prefKey: String, title: CharSequence, message: CharSequence, init: AlertBuilder<AlertDialog>.(CheckBox) -> Unit): AlertDialog? {
    val box = CheckBox(this).apply {
        setText(R.string.do_not_show_again)
        setOnCheckedChangeListener { _, checked -> userPrefs.put(prefKey, checked) }
    }
    return createAlert(title, box, message) { init(box) }.showDialog()
}

fun Context.showDoNotShowAgainDialog(prefKey: String, @StringRes title: Int, @StringRes message: Int, init: AlertBuilder<AlertDialog>.(CheckBox) -> Unit): AlertDialog? =
    showDoNotShowAgainDialog(prefKey, getString(title), getString(message), init)

fun Fragment.showDoNotShowAgainDialog(prefKey: String, title: CharSequence, message: CharSequence, init: AlertBuilder<AlertDialog>.(CheckBox) -> Unit): AlertDialog? =
    activity?.showDoNotShowAgainDialog(prefKey, title, message, init)
