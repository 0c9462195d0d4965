package com.dorderio.app.utilities

import android.util.Log

/**
 * The app's analytics events, written to the app's log.
 */
object Analytics {
    fun event(name: String, properties: Map<String, Any?> = emptyMap()) {
        Log.i("Analytics", if (properties.isEmpty()) name else "$name $properties")
    }

    fun logEvent(name: String, properties: Map<String, Any?> = emptyMap()) = event(name, properties)
}
