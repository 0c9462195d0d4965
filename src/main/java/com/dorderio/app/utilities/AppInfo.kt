package com.dorderio.app.utilities

import com.dorderio.core.base.getStringResource
import com.dorderio.logos.R

object AppInfo {
    fun appName(): String = getStringResource(R.string.app_name)

    /**
     * The title of the app that takes over from this variant.
     */
    fun appTitle(): String = App.FLUER_LOGO.displayName()

    fun fluerUrl(): String = getStringResource(R.string.fluer_url)

    /**
     * The email address of the app's support.
     */
    val supportAddress: String get() = getStringResource(R.string.support_address)

    /**
     * Whom users contact for support, as buttons name it.
     */
    fun supportContact(): String = getStringResource(R.string.support_contact)
}
