package com.dorderio.app.network

import org.json.JSONException
import org.json.JSONObject

/**
 * A message for the log: a JSON object indented, anything else as it is.
 */
fun formatLog(message: String): String = try {
    JSONObject(message).toString(2)
} catch (e: JSONException) {
    message
}

/**
 * A message that reports an error, for the log.
 */
fun formatErrorLog(message: String): String = "Error: ${formatLog(message)}"

/**
 * A request's result for the log.
 */
fun toLogString(result: Any?): String = formatLog(result.toString())
