package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.Fonts
import kotlin.math.abs

/**
 * A font family the pickers offer: a stock or Google font, or one uploaded to a brand kit
 * (context and brandKitFont set), with its files by style ("regular", "italic", "700",
 * "700italic", as Google Fonts names them).
 */
open class FontFamily(val name: String) {
    /**
     * The kit the family was uploaded to, null for stock and Google fonts.
     */
    var context: BrandKitContext? = null
    var brandKitFont: BrandKitFont? = null

    /**
     * The family's font files by style.
     */
    var variants: Map<String, String> = emptyMap()

    /**
     * A font embedded in an imported PDF, which the app cannot load.
     */
    var isPdfFont = false

    val isUploaded: Boolean get() = brandKitFont != null

    /**
     * The family's style for the weight and slant: the exact one if the family has it, else the
     * closest weight, of the same slant if there is one. The width, when given, is preferred
     * among styles that carry it.
     */
    fun styleFor(weight: Int, italic: Boolean = false, oblique: Boolean = false, width: String? = null): String {
        val slanted = italic || oblique
        val wanted = if (weight == 400) (if (slanted) "italic" else "regular") else if (slanted) "${weight}italic" else "$weight"
        if (variants.isEmpty() || wanted in variants) return wanted
        val styles = variants.keys.filter { width == null || it.contains(width) }.ifEmpty { variants.keys }
        return styles.filter { it.endsWith("italic") == slanted }.ifEmpty { styles }.minBy { abs(weightOf(it) - weight) }
    }

    private fun weightOf(style: String): Int = style.takeWhile { it.isDigit() }.toIntOrNull() ?: 400

    companion object {
        /**
         * The families loaded so far, by name.
         */
        val loaded = mutableMapOf<String, FontFamily>()

        fun cached(name: String): FontFamily? = loaded[name]

        /**
         * A family known only by its name, such as one a design uses that is not loaded: the
         * Google font of that name when there is one.
         */
        fun forName(name: String): FontFamily = Fonts.googleFonts.firstOrNull { it.name == name } ?: FontFamily(name)
    }
}
