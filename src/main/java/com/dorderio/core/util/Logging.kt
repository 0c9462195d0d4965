package com.dorderio.core.util

import android.util.Log

private const val TAG = "Dorderio"

/**
 * Logs the throwable with its stack trace at the priority (Log.ERROR, Log.WARN, ...).
 */
fun logException(priority: Int, t: Throwable) {
    Log.println(priority, TAG, Log.getStackTraceString(t))
}

fun logException(t: Throwable) = logException(Log.ERROR, t)
