package com.dorderio.app.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.logos.R
import kotlinx.coroutines.withContext

/**
 * The other apps this app hands users on to, which open at dorderio.apps://<deepLinkHost>/<path>
 * and name themselves by their scheme in links back; and the sources media is picked from, some
 * of them apps of their own (packageName), some social networks that posts are scheduled to.
 */
enum class App(
    private val packageId: String?,
    @StringRes private val title: Int,
    @DrawableRes private val iconRes: Int,
    val deepLinkHost: String? = null,
    val scheme: String? = null,
    val isSchedulable: Boolean = false
) {
    FLUER("com.fluer.app", R.string.fluer_title, R.drawable.ic_fluer, "fluer", "fluer"),
    FLUER_LOGO("com.fluer.logo", R.string.fluer_logo_title, R.drawable.ic_fluer_logo, "fluer-logo", "fluerlogo"),
    DORDERIO("com.dorderio.app", R.string.dorderio_title, R.drawable.ic_dorderio, "dorderio", "dorderio"),
    THIS(null, R.string.app_name, R.drawable.ic_app_logo),
    PLACEHOLDER(null, R.string.loading, R.drawable.ic_source_placeholder),
    TRANSITION_FADE(null, R.string.transition_fade, R.drawable.ic_source_fade),
    SVG(null, R.string.svg, R.drawable.ic_source_svg),
    GIF(null, R.string.gif, R.drawable.ic_source_gif),
    CAMERA(null, R.string.camera, R.drawable.ic_source_camera),
    MICROPHONE(null, R.string.microphone, R.drawable.ic_source_microphone),
    GALLERY(null, R.string.gallery, R.drawable.ic_source_gallery),
    CLIPBOARD(null, R.string.clipboard, R.drawable.ic_source_clipboard),
    YOUTUBE("com.google.android.youtube", R.string.youtube, R.drawable.ic_source_youtube),
    GOOGLE_PHOTOS("com.google.android.apps.photos", R.string.google_photos, R.drawable.ic_source_google_photos),
    GOOGLE_DRIVE("com.google.android.apps.docs", R.string.google_drive, R.drawable.ic_source_google_drive),
    ONEDRIVE("com.microsoft.skydrive", R.string.onedrive, R.drawable.ic_source_onedrive),
    DROPBOX("com.dropbox.android", R.string.dropbox, R.drawable.ic_source_dropbox),
    FACEBOOK("com.facebook.katana", R.string.facebook, R.drawable.ic_source_facebook, isSchedulable = true),
    INSTAGRAM("com.instagram.android", R.string.instagram, R.drawable.ic_source_instagram, isSchedulable = true);

    /**
     * The name analytics events give the app.
     */
    val label: String get() = name.lowercase()

    /**
     * The app's package, null for a source that is no app.
     */
    fun packageName(): String? = packageId

    fun displayName(): String = getStringResource(title)

    @DrawableRes
    fun icon(): Int = iconRes

    /**
     * The parameters of a link that installs the app, telling its store where the user came from.
     */
    fun linkParameters(source: String): String = "utm_source=${Uri.encode(getStringResource(R.string.app_name))}&utm_medium=app&utm_campaign=${Uri.encode(source)}"

    fun isInstalled(context: Context): Boolean = packageId != null && try {
        context.packageManager.getPackageInfo(packageId, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Whether the device offers this: an app installed, a camera; the other sources always.
     */
    suspend fun isAvailable(context: Context): Boolean = withContext(backgroundDispatcher) {
        when {
            this@App == CAMERA -> context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            packageId != null -> isInstalled(context)
            else -> true
        }
    }

    suspend fun isAvailable(fragment: Fragment): Boolean = fragment.context?.let { isAvailable(it) } ?: false
}
