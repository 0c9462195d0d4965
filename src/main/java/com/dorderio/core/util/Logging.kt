package com.dorderio.core.util

import android.content.Intent
import android.util.Log

private const val TAG = "Dorderio"

/**
 * Logs the throwable with its stack trace at the priority (Log.ERROR, Log.WARN, ...).
 */
fun logException(priority: Int, t: Throwable) {
    Log.println(priority, TAG, Log.getStackTraceString(t))
}

fun logException(t: Throwable) = logException(Log.ERROR, t)

/**
 * The value for a log line: an intent with its action, data and extras, anything else as its string.
 */
fun Any?.toLog(): String = when (this) {
    is Intent -> "Intent(action=$action, data=$data, type=$type, extras=${extras?.keySet()?.joinToString { "$it=${extras?.get(it)}" }})"
    else -> toString()
}
