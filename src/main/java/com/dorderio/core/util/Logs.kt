package com.dorderio.core.util

import android.util.Log

/**
 * The app's log: messages, and throwables with their stack traces at a priority of android.util.Log
 * (4 info, 5 warning, 6 error).
 */
object Logs {
    private const val TAG = "Dorderio"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun log(priority: Int, t: Throwable) {
        Log.println(priority, TAG, stackTrace(t))
    }

    fun stackTrace(t: Throwable): String = Log.getStackTraceString(t)
}
