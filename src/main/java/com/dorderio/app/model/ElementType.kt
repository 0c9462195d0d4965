package com.dorderio.app.model

/**
 * The kinds of design elements that pickers add. Passed between screens by ordinal.
 */
enum class ElementType {
    text, textSticker, sticker, logo, icon;

    /**
     * The element's key in the restrictions JSON, such as "text" or "text_sticker".
     */
    val key: String get() = name.replace(Regex("([A-Z])")) { "_" + it.value.lowercase() }

    /**
     * Whether the element's text takes a font.
     */
    fun supportsFonts(): Boolean = this == text || this == textSticker
}
