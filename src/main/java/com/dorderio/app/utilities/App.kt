package com.dorderio.app.utilities

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import com.dorderio.core.base.getStringResource
import com.dorderio.logos.R

/**
 * The other apps this app hands users on to. They open at dorderio.apps://<deepLinkHost>/<path>.
 */
enum class App(val packageName: String, val deepLinkHost: String, @StringRes private val title: Int) {
    FLUER("com.fluer.app", "fluer", R.string.fluer_title),
    FLUER_LOGO("com.fluer.logo", "fluer-logo", R.string.fluer_logo_title),
    DORDERIO("com.dorderio.app", "dorderio", R.string.dorderio_title);

    /**
     * The name analytics events give the app.
     */
    val label: String get() = name.lowercase()

    fun displayName(): String = getStringResource(title)

    fun isInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
