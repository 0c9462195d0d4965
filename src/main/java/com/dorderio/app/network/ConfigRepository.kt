package com.dorderio.app.network

import com.dorderio.app.Dorderio
import org.json.JSONObject

class ConfigRepository(private val api: Api) {
    /**
     * Keeps the config the server gives in Dorderio.config; a failed fetch keeps the one before.
     * True when the server answered.
     */
    suspend fun fetchRemoteConfig(): Boolean {
        val response = api.request<JSONObject>("config", null, null)
        response.result?.let { Dorderio.config = it }
        return !response.networkError
    }

    /**
     * Whether the server answers: fetches the config, so a later screen finds it fresh.
     */
    suspend fun checkConnectionAndAct(): Boolean = fetchRemoteConfig()

    /**
     * Whether the config's moderation list flags the text of this type ("text", "image").
     */
    fun isFlagged(text: String, type: String): Boolean {
        val words = Dorderio.config?.optJSONObject("moderation")?.optJSONArray(type) ?: return false
        return (0 until words.length()).any { text.contains(words.getString(it), ignoreCase = true) }
    }
}
