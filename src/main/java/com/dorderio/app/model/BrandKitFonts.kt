package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext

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
fun cachedFontFamilies(context: BrandKitContext): List<FontFamily> = context.toFontFamilies(cachedBrandKitFonts(context).orEmpty())
