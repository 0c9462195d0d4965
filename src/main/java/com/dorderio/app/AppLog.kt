package com.dorderio.app

import com.dorderio.core.util.Logs

/**
 * The app's log for what went wrong but was worked around.
 */
object AppLog {
    fun warn(message: String, t: Throwable) = Logs.log(5, Exception(message, t))
}
