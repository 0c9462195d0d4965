package com.dorderio.app.utilities

/*
 * Font styles, as the font service names them ("regular", "italic", "700", "700italic") and as they are
 * shown ("Regular", "Italic", "Bold", "Bold Italic"); a width ("87.5") may follow a style's key after "_".
 */

private val weightNames = linkedMapOf(
    100 to "Thin", 200 to "Extra Light", 300 to "Light", 400 to "Regular", 500 to "Medium",
    600 to "Semi Bold", 700 to "Bold", 800 to "Extra Bold", 900 to "Black"
)

/**
 * The weight of a style in either form: 700 for "700italic" or "Bold Italic"; 400 when it names none.
 */
fun String.fontWeight(): Int {
    takeWhile { it.isDigit() }.toIntOrNull()?.let { return it }
    val name = replace("Italic", "", true).replace("Oblique", "", true).trim()
    return weightNames.entries.firstOrNull { it.value.equals(name, true) || it.value.replace(" ", "").equals(name, true) }?.key ?: 400
}

fun String.isItalic(): Boolean = contains("italic", true)

fun String.isOblique(): Boolean = contains("oblique", true)

/**
 * The style as shown: "Bold Italic" for "700italic"; null for a blank style.
 */
fun String.normalizedStyle(): String? {
    if (isBlank()) return null
    val weight = fontWeight()
    val slant = if (isItalic()) "Italic" else if (isOblique()) "Oblique" else ""
    return if (weight == 400 && slant.isNotEmpty()) slant else listOf(weightNames[weight] ?: "$weight", slant).filter { it.isNotEmpty() }.joinToString(" ")
}

fun String?.displayStyle(): String = this?.let { it.normalizedStyle() ?: it }.orEmpty()

/**
 * The style's key: "700italic" for "Bold Italic", "regular" and "italic" for weight 400.
 */
fun String.styleKey(): String {
    val weight = fontWeight()
    val slant = if (isItalic()) "italic" else if (isOblique()) "oblique" else ""
    return if (weight == 400) slant.ifEmpty { "regular" } else "$weight$slant"
}

/**
 * The key of a family's file of the style and width: "700italic" or "700italic_87.5".
 */
fun String.variantKey(width: String?): String = styleKey() + (width?.let { "_$it" } ?: "")

/**
 * The family and style an uploaded font file's name gives: "Open Sans Bold Italic.ttf" gives
 * ("Open Sans", "Bold Italic"), "Lato-Bold.otf" gives ("Lato", "Bold"); a name without a style gives a null style.
 */
fun parseFontFileName(fileName: String): Pair<String, String?> {
    val words = fileName.substringAfterLast('/').substringBeforeLast('.').split('-', '_', ' ').filter { it.isNotEmpty() }
    val styleWords = words.takeLastWhile { word -> word.isItalic() || word.isOblique() || weightNames.values.any { it.replace(" ", "").equals(word, true) } || word.all { it.isDigit() } }
    val family = words.dropLast(styleWords.size).joinToString(" ").ifEmpty { words.joinToString(" ") }
    return family to styleWords.takeIf { it.isNotEmpty() && it.size < words.size }?.joinToString(" ")?.normalizedStyle()
}
