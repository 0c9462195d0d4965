package com.dorderio.app.utilities

import com.dorderio.core.util.toJson
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.Media
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.activity.main.EditorActivity
import androidx.fragment.app.Fragment
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.core.util.createIntent

/**
 * The screens of the other apps that links open, by the path part their name gives; open shows
 * this app's own.
 */
enum class RedirectTarget {
    UPGRADE;

    /**
     * Opens the screen for the reason (argReason) and the link source, then runs onOpened.
     */
    fun open(activity: Activity, reason: String, source: String, onOpened: () -> Unit) {
        Analytics.track("open redirect target", mapOf("target" to name.lowercase(), "reason" to reason, "source" to source))
        activity.startActivity(activity.createIntent(UpgradeActivity::class.java, "argReason" to reason, "argSource" to source))
        onOpened()
    }
}

/**
 * Opens the app that a link came from at the path (openApp), then runs onLaunched.
 */
fun Activity.launchOriginApp(app: App, pathAfterDomain: String, inNewTask: Boolean, onLaunched: () -> Unit) {
    openApp(app, pathAfterDomain, inNewTask)
    onLaunched()
}

/**
 * The dynamic-link domain of the name (<name>.page.link), or the one the remote config's
 * "dynamic_links" sets for it instead.
 */
fun applyDynamicLinkOverride(name: String): String =
    Dorderio.config?.optJSONObject("dynamic_links")?.optString(name)?.ifEmpty { null } ?: name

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

/**
 * Opens the editor on a new design made from the media (argMedia), from the library or, with
 * fromEditor, from the editor; with removeBackground (argBackRemoverFlow) the editor removes the
 * image's background.
 */
fun Fragment.createDesignFromMedia(designRepository: DesignRepository, sizeRepository: SizeRepository, media: Media, fromEditor: Boolean, removeBackground: Boolean = false) {
    Analytics.track("Create design from media", mapOf("from" to if (fromEditor) "editor" else "library"))
    startActivity(Intent(context ?: return, EditorActivity::class.java).putExtra("argMedia", media.toJson()).putExtra("argBackRemoverFlow", removeBackground))
}

/**
 * Puts the media in a new design, with its background removed when asked; true once the editor
 * opens. Removing a background needs the plan or credits for it: without them the upgrade is
 * offered instead.
 */
fun Fragment.addMediaToDesign(designRepository: DesignRepository, sizeRepository: SizeRepository, media: Media, removeBackground: Boolean): Boolean {
    if (removeBackground && !canRemoveBackgrounds()) {
        activity.startUpgradeFlow("Remove background")
        return false
    }
    if (context == null) return false
    createDesignFromMedia(designRepository, sizeRepository, media, false, removeBackground)
    return true
}

