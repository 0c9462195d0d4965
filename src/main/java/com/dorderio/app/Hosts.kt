package com.dorderio.app

import androidx.annotation.StringRes
import com.dorderio.core.base.getStringResource
import com.dorderio.logos.R

/**
 * The app's web hosts, each with its address.
 */
enum class Hosts(@StringRes private val urlRes: Int) {
    /**
     * The web app, which also serves the logo of the app's emails; a company's workspace is its
     * subdomain.
     */
    emailLogo(R.string.email_logo_url);

    fun url(): String = getStringResource(urlRes)
}
