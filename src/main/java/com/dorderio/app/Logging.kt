package com.dorderio.app

import com.dorderio.core.util.Logs

/**
 * Logs the warning with the throwable's stack trace.
 */
fun logWarning(message: String, t: Throwable) = Logs.log(5, Exception(message, t))
