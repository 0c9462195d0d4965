package com.dorderio.core.util

import com.dorderio.core.base.gson
import com.google.gson.reflect.TypeToken
import java.io.InputStream
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONObject

/**
 * The string at the key, null when the key is absent or JSON null.
 */
fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * This JSON read into the type the token names, null for an empty JSON text.
 */
fun <T> String.fromJson(typeToken: TypeToken<T>): T? = gson.fromJson(this, typeToken.type)

/**
 * The token of a generic type: typeToken<List<Country>>().
 */
inline fun <reified T> typeToken(): TypeToken<T> = object : TypeToken<T>() {}

/**
 * The whole stream as UTF-8 text; the stream is closed.
 */
fun InputStream.readAsString(): String = bufferedReader().use { it.readText() }

/**
 * The number these digits make, null when the text is not a whole number.
 */
val String.intOrNull: Int? get() = toIntOrNull()

fun String.orNullIfEmpty(): String? = takeIf { it.isNotEmpty() }

/**
 * The ISO country code in the form Locale takes: " us" gives "US".
 */
fun String.normalizedCountryCode(): String = trim().uppercase(Locale.ROOT)

/**
 * The key in the JSON form of the template settings: "backgroundColor" gives "background_color".
 */
fun String.toJsonKey(): String = replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase(Locale.ROOT)

/**
 * The group id a JSON key stands for: "brand_colors" gives "brandColors".
 */
fun String.toGroupId(): String = replace(Regex("_([a-z0-9])")) { it.groupValues[1].uppercase(Locale.ROOT) }

/**
 * The whole number the text gives, at most max; null when it gives none.
 */
fun parseInt(text: String, max: Int): Int? = text.trim().toIntOrNull()?.coerceAtMost(max)

/**
 * The whole number the text gives, between min and max; null when it gives none.
 */
fun parseInt(text: String, min: Int, max: Int): Int? = text.trim().toIntOrNull()?.coerceIn(min, max)

/**
 * The number the text gives in the locale's digits and decimal separator, at most max; null when it
 * gives none.
 */
fun parseDouble(text: String, max: Int): Double? = text.toLocaleDouble()?.coerceAtMost(max.toDouble())

/**
 * The number the text gives, between min and max; null when it gives none.
 */
fun parseDouble(text: String, min: Int, max: Int): Double? = text.toLocaleDouble()?.coerceIn(min.toDouble(), max.toDouble())

private fun String.toLocaleDouble(): Double? =
    trim().replace(DecimalFormatSymbols.getInstance().decimalSeparator, '.').toDoubleOrNull()
