package com.dorderio.app

import android.util.Log

/**
 * The app's log of what went wrong but could be worked around.
 */
object AppLog {
    fun warn(message: String, t: Throwable? = null) {
        Log.w("Dorderio", message, t)
    }
}
