package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * The screens of the other apps that links open.
 */
enum class RedirectTarget { UPGRADE }

/**
 * Opens the app at the path when it is installed, and its store page when it is not.
 */
fun Activity?.openApp(app: App, pathAfterDomain: String, inNewTask: Boolean = true) {
    val activity = this ?: return
    val intent = if (app.isInstalled(activity))
        Intent(Intent.ACTION_VIEW, Uri.parse("dorderio.apps://${app.deepLinkHost}/${pathAfterDomain.removePrefix("/")}")).setPackage(app.packageName())
    else
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName()}"))
    if (inNewTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    Analytics.track("open app", mapOf("app" to app.label, "path" to pathAfterDomain))
    try {
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName()}")))
    }
}

/**
 * Opens the web page, telling analytics which app it stands for and why.
 */
fun Activity.openUrl(label: String, reason: String, url: String) {
    Analytics.track("open url", mapOf("app" to label, "reason" to reason))
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
