package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.util.Logs
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.logos.R
import org.json.JSONObject

/**
 * What a request to support is about, as its mail's subject.
 */
enum class Support(val subject: String) {
    GENERAL("Support request"),
    PURCHASE("Purchase issue")
}

/**
 * Tells the user that something went wrong and offers to contact support: Contact runs contact, or
 * else mails support with the reason and the error.
 */
fun Activity?.offerSupport(
    reason: String? = null,
    error: Throwable? = null,
    @StringRes messageRes: Int = R.string.something_went_wrong_contact_s,
    contact: (() -> Unit)? = null
) {
    val activity = this ?: return
    activity.alertCompat(getFormattedString(messageRes, AppInfo.supportContact())) {
        negativeButton(R.string.contact) { _ ->
            contact?.invoke() ?: activity.contactSupport(error = error) { details: JSONObject -> if (reason != null) details.put("reason", reason) }
        }
        positiveButton { }
    }.showDialogWithButtonDescriptions()
}

/**
 * Opens a mail to support about the subject, for the user to send: its body holds the details that
 * fill puts in, the user, the error's stack trace, and with withLogs this app's recent log lines.
 */
fun Activity?.contactSupport(support: Support = Support.GENERAL, withLogs: Boolean = false, error: Throwable? = null, fill: ((JSONObject) -> Unit)? = null) {
    val activity = this ?: return
    val details = JSONObject().put("user_id", userId).put("app_variant", appVariant)
    fill?.invoke(details)
    if (error != null)
        details.put("error", Logs.stackTrace(error))
    if (withLogs)
        details.put("logs", appLog())
    activity.startActivity(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${AppInfo.supportAddress}"))
            .putExtra(Intent.EXTRA_SUBJECT, "${support.subject} (${AppInfo.appName()})")
            .putExtra(Intent.EXTRA_TEXT, details.toString(2))
    )
}

/**
 * The last lines this process wrote to the device's log; empty where the log can't be read.
 */
private fun appLog(): String = try {
    ProcessBuilder("logcat", "-d", "-t", "200", "--pid", android.os.Process.myPid().toString()).start().inputStream.bufferedReader().readText()
} catch (e: Exception) {
    ""
}
