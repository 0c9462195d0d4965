package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.contentsFor
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.variantKey
import com.dorderio.core.util.logException
import org.json.JSONObject

/**
 * Where the brand kit is shown and whose kit it is: the user's or the company's, in the library,
 * in the brand kit setup, as a template's placeholders or in the editor. Passed between screens by
 * ordinal.
 */
enum class BrandKitContext(val isCompany: Boolean, val isEditor: Boolean = false, val isPlaceholder: Boolean = false) {
    SETUP(false),
    USER_ASSETS(false),
    COMPANY_ASSETS(true),
    USER_PLACEHOLDERS(false, isPlaceholder = true),
    COMPANY_PLACEHOLDERS(true, isPlaceholder = true),
    EDITOR_USER_ASSETS(false, isEditor = true),
    EDITOR_COMPANY_ASSETS(true, isEditor = true);

    /**
     * The library's own kit screens, where assets are added, edited and removed.
     */
    val isManager: Boolean get() = !isEditor && !isPlaceholder

    /**
     * Shown inside another screen: the editor's pull-outs or a template's placeholders.
     */
    val isNested: Boolean get() = isEditor || isPlaceholder

    fun isPrivateLibrary(): Boolean = this == USER_ASSETS

    fun isSharedLibrary(): Boolean = this == COMPANY_ASSETS

    /**
     * The value kept for the user's last choice of kit.
     */
    fun preferenceValue(): String = if (isCompany) "company" else "user"

    /**
     * The palettes of this kit once fetched, else null.
     */
    fun cachedPalettes(): MutableList<BrandKitPalette>? = Cache.palettes[isCompany]

    /**
     * The cached content of the placeholder key, if any.
     */
    fun findContent(key: String): BrandKitAsset? = contentsFor(this)?.find { it.key == key }

    /**
     * The kit's fonts as families of this context, each with its variants' files by key.
     */
    fun toFontFamilies(fonts: List<BrandKitFont>): List<FontFamily> = fonts.map { font ->
        FontFamily(font.fontFamily.ifEmpty { font.name }).apply {
            context = this@BrandKitContext
            brandKitFont = font
            variants = font.variants.associate { it.style.variantKey(it.width) to it.url }
            FontFamily.loaded[name] = this
        }
    }

    companion object {
        /**
         * The library's kit: the company's while the user works in a company, else the user's.
         */
        fun defaultContext(): BrandKitContext = if (isInCompanyFlow) COMPANY_ASSETS else USER_ASSETS

        fun defaultPlaceholderContext(): BrandKitContext = if (isInCompanyFlow) COMPANY_PLACEHOLDERS else USER_PLACEHOLDERS

        fun defaultForEditor(): BrandKitContext = if (isInCompanyFlow) EDITOR_COMPANY_ASSETS else EDITOR_USER_ASSETS

        fun logParseError(jo: JSONObject, t: Throwable) = logException(Exception("Cannot parse brand kit item $jo", t))
    }
}
