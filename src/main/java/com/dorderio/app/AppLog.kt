package com.dorderio.app

import android.util.Log
import com.dorderio.core.util.Logs

/**
 * The app's log of what went wrong but could be worked around.
 */
object AppLog {
    fun warn(message: String, t: Throwable? = null) = Logs.log(Log.WARN, Exception(message, t))
}
