/*
 * Routes incoming JSON command messages to callbacks registered by command name. Callbacks are
 * stored per event name under generated keys. onMessage reads the message's "cmd" and "params",
 * logs it, then posts dispatch to the main looper. There, exact-name listeners run, keys marked
 * "once" are dropped, and part listeners fire on a substring match. Registration, removal and
 * dispatch all synchronize on the same lock.
 */
package com.dorderio.app.activity.main

import android.os.Handler
import android.os.Looper
import com.dorderio.app.network.formatErrorLog
import com.dorderio.app.network.formatLog
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.Logs
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

class EditorEventListener() {
    private val lock = Any()
    /**
     * Held only around one-shot callbacks, so those bodies never overlap each other.
     */
    private val innerLock = Any()

    /**
     * Event name to (listener key to callback); a key containing "once" marks a one-shot entry.
     */
    private val listeners: MutableMap<String, MutableMap<String, (jo: JSONObject?, ja: JSONArray?, jp: String?) -> Unit>> =
        mutableMapOf()
    private val partListeners: MutableMap<String, (cmd: String, joTrigger: String, jo: JSONObject?, ja: JSONArray?, jp: String?) -> Unit> =
        mutableMapOf()

    /**
     * Callers already hold lock; the inner map is created the first time an event name is seen.
     */
    private fun putListener(eventName: String, key: String, callback: (jo: JSONObject?, ja: JSONArray?, jp: String?) -> Unit): String {
        var listenersForCmd = listeners[eventName]

        if (listenersForCmd == null) {
            listenersForCmd = mutableMapOf()
            listeners[eventName] = listenersForCmd
        }

        listenersForCmd[key] = callback
        return key
    }

    /**
     * Concatenates the nanosecond clock with a random 0..998, e.g. "987654321" + "42" gives
     * "98765432142".
     */
    fun uniqueId() = "" + System.nanoTime() + Random().nextInt(999)

    /**
     * A null key clears every keyed listener and the part listener for the event, but leaves the
     * empty inner map in place.
     */
    fun removeListener(eventName: String, key: String?) {
        if (key != null)
            synchronized(lock) {
                listeners[eventName]?.remove(key)
            }
        else
            synchronized(lock) {
                listeners[eventName]?.clear()
                partListeners.remove(eventName)
            }
    }

    fun addListener(eventName: String, callback: (jo: JSONObject?, ja: JSONArray?, jp: String?) -> Unit) {
        synchronized(lock) {
            this.putListener(eventName, uniqueId(), callback)
        }
    }

    fun addPartListener(eventName: String, callback: (cmd: String, joTrigger: String, jo: JSONObject?, ja: JSONArray?, jp: String?) -> Unit) {
        synchronized(lock) {
            // At most one part listener per name; a later registration replaces the earlier one.
            partListeners[eventName] = callback
        }
    }

    fun addOnceListener(
        eventName: String,
        callback: (jo: JSONObject?, ja: JSONArray?, jp: String?) -> Unit
    ): String {
        // The returned key lets the caller cancel with removeListener before the event arrives.
        synchronized(lock) {
            // Keys containing "once" are removed after their first dispatch
            return putListener(eventName, "once${uniqueId()}") { jo, ja, jp ->
                synchronized(innerLock) {
                    callback(jo, ja, jp)
                }
            }
        }
    }

    fun onMessage(jsonString: String) {
        val jTrigger = JSONObject(jsonString)
        val method = jTrigger.getString("cmd")

        var params: JSONObject? = null
        var paramsArray: JSONArray? = null
        var paramsPrimitive: String? = null

        // Exactly one of the three params forms is set; scalars fall back to their string form.
        if (jTrigger.has("params")) {
            if (jTrigger["params"] is JSONObject)
                params = jTrigger.getJSONObject("params")
            else if (jTrigger["params"] is JSONArray)
                paramsArray = jTrigger.getJSONArray("params")
            else
                paramsPrimitive = jTrigger.getString("params")
        }

        Logs.i("joTrigger: $jsonString")
        Logs.i("jParams: $params, $paramsArray, $paramsPrimitive")

        // Only an object-typed params with an "error" entry is logged as an error.
        if (params?.opt("error") != null)
            Analytics.log(formatErrorLog(jsonString), "#AA0000")
        else
            Analytics.log(formatLog(jsonString), "gray")

        Handler(Looper.getMainLooper()).post {
            synchronized(lock) {
                listeners[method]?.let { moListeners ->
                    val it = moListeners.entries.iterator()

                    while (it.hasNext()) {
                        // Removal goes through the iterator after the call, so the map is not
                        // modified mid-iteration.
                        val (cmd, listener) = it.next()
                        listener.invoke(params, paramsArray, paramsPrimitive)
                        if (cmd.contains("once"))
                            it.remove()
                    }
                }

                partListeners.forEach {
                    // Substring match, so part name "save" also fires for "autosave".
                    if (method.contains(it.key))
                        it.value.invoke(method, jsonString, params, paramsArray, paramsPrimitive)
                }
            }
        }
    }

}
