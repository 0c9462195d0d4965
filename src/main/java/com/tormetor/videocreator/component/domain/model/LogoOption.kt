/*
 * Which logo goes on the video: the company's, a custom one, none, or the product's branding, the
 * free choice; the others are Pro features.
 */
package com.tormetor.videocreator.component.domain.model

import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.tormetor.videocreator.R

enum class LogoOption(val isProFeature: Boolean) {
    FLUER_BRANDING(false),
    COMPANY_LOGO(true),
    CUSTOM(true),
    NONE(true);

    /**
     * The label, naming the product for its branding.
     */
    fun displayName(product: String): String = when (this) {
        FLUER_BRANDING -> getFormattedString(R.string.logo_branding, product)
        COMPANY_LOGO -> getStringResource(R.string.logo_company)
        CUSTOM -> getStringResource(R.string.logo_custom)
        NONE -> getStringResource(R.string.logo_none)
    }

    companion object {
        fun getLogoOptions(): List<LogoOption> = entries
    }
}
