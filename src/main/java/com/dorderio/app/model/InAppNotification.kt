package com.dorderio.app.model

import org.json.JSONObject

/**
 * A notification the app shows in its notifications list, as the API gives it; an action
 * notification asks the user to do something, and is read once the user has seen it.
 */
class InAppNotification(private val json: JSONObject) {
    val isAction: Boolean get() = json.optString("type") == "action"

    val isRead: Boolean get() = json.optBoolean("read")

    fun setRead(read: Boolean) {
        json.put("read", read)
    }
}
