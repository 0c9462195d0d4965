package com.dorderio.core.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import com.google.gson.reflect.TypeToken
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * The application context that the context-free helpers below read; the Application sets it first thing.
 */
@SuppressLint("StaticFieldLeak")
lateinit var appContext: Context

fun getStringResource(@StringRes res: Int): String = appContext.getString(res)

fun getFormattedString(@StringRes res: Int, vararg args: Any): String = appContext.getString(res, *args)

/**
 * The quantity string for the count, with the count as its format argument.
 */
fun getPluralString(@PluralsRes res: Int, count: Int): String = appContext.resources.getQuantityString(res, count, count)

/**
 * Digits grouped the way the default locale groups them: 1000 gives "1,000" in English.
 */
fun Int.formatIntWithSeparators(): String = NumberFormat.getIntegerInstance().apply { isGroupingUsed = true }.format(this)

/**
 * Digits in the default locale without grouping, so that the text reads back as typed: 1000 gives "1000".
 */
fun Int.formatInt(): String = NumberFormat.getIntegerInstance().apply { isGroupingUsed = false }.format(this)

/**
 * At most one decimal in the default locale, the decimal separator always shown: 1.0 gives "1." in English,
 * so a value being typed keeps its separator.
 */
fun Double.formatDecimal(): String = decimalFormat().apply { isDecimalSeparatorAlwaysShown = true }.format(this)

/**
 * At most one decimal in the default locale, a whole value without separator: 1.0 gives "1", 1.5 "1.5".
 */
fun Double.formatDouble(): String = decimalFormat().format(this)

private fun decimalFormat(): DecimalFormat =
    (NumberFormat.getNumberInstance() as DecimalFormat).apply { isGroupingUsed = false; maximumFractionDigits = 1 }

/**
 * The id of the app resource of this name and type, 0 when there is none.
 */
fun String.resourceIdOf(type: String): Int = appContext.resources.getIdentifier(this, type, appContext.packageName)

fun sharedPrefs(): SharedPreferences = appContext.getSharedPreferences("${appContext.packageName}_preferences", Context.MODE_PRIVATE)

/**
 * The stored string, or "" when the key is absent.
 */
fun SharedPreferences.string(key: String): String = getString(key, null).orEmpty()

/**
 * The stored value, false, 0 or 0L when the key is absent.
 */
fun SharedPreferences.readBoolean(key: String): Boolean = getBoolean(key, false)

fun SharedPreferences.readInt(key: String): Int = getInt(key, 0)

fun SharedPreferences.readLong(key: String): Long = getLong(key, 0L)

/**
 * The stored string set, empty when the key is absent.
 */
fun stringSet(prefs: SharedPreferences, key: String): Set<String> = prefs.getStringSet(key, null).orEmpty()

/**
 * The object stored as JSON under the key, null when the key is absent.
 */
fun <T> SharedPreferences.readObject(key: String, type: TypeToken<T>): T? = getString(key, null)?.let { gson.fromJson(it, type) }

/**
 * Stores the value under the key: an Int, Long, Float, Boolean or, otherwise, its string.
 */
fun SharedPreferences.put(key: String, value: Any) {
    val editor = edit()
    when (value) {
        is Int -> editor.putInt(key, value)
        is Long -> editor.putLong(key, value)
        is Float -> editor.putFloat(key, value)
        is Boolean -> editor.putBoolean(key, value)
        else -> editor.putString(key, value.toString())
    }
    editor.apply()
}

fun SharedPreferences.removeKey(key: String) = edit().remove(key).apply()

/**
 * The default locale's percent format.
 */
fun percentFormat(): NumberFormat = NumberFormat.getPercentInstance()
