package com.dorderio.core.base

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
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
 * The id of the app resource of this name and type, 0 when there is none.
 */
fun String.resourceIdOf(type: String): Int = appContext.resources.getIdentifier(this, type, appContext.packageName)

fun sharedPrefs(): SharedPreferences = appContext.getSharedPreferences("${appContext.packageName}_preferences", Context.MODE_PRIVATE)

/**
 * The stored string, or "" when the key is absent.
 */
fun SharedPreferences.string(key: String): String = getString(key, null).orEmpty()

/**
 * The default locale's percent format.
 */
fun percentFormat(): NumberFormat = NumberFormat.getPercentInstance()
