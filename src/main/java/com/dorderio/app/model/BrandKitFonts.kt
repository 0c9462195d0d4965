package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.variantKey

/**
 * The fonts of the user's kit (false) and the company's (true), once loaded.
 */
private val brandKitFonts = mutableMapOf<Boolean, MutableList<BrandKitFont>>()

/**
 * The kit's fonts, null until they are loaded.
 */
fun cachedBrandKitFonts(context: BrandKitContext): MutableList<BrandKitFont>? = brandKitFonts[context.isCompany]

fun cacheBrandKitFonts(context: BrandKitContext, fonts: List<BrandKitFont>) {
    brandKitFonts[context.isCompany] = fonts.toMutableList()
}

/**
 * The kit's fonts as families of that context, each with its variants' files by key; empty until loaded.
 */
fun cachedFontFamilies(context: BrandKitContext): List<FontFamily> = cachedBrandKitFonts(context).orEmpty().map { font ->
    FontFamily(font.fontFamily.ifEmpty { font.name }).apply {
        this.context = context
        brandKitFont = font
        variants = font.variants.associate { it.style.variantKey(it.width) to it.url }
        FontFamily.loaded[name] = this
    }
}
