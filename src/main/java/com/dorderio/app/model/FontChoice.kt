package com.dorderio.app.model

/**
 * A font chosen in the font picker: the family, its style and, for brand kit fonts, the width.
 */
class FontChoice(val family: FontFamily, val style: String, val width: String? = null)
