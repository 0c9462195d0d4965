package com.dorderio.app.network

import com.dorderio.app.Dorderio
import org.json.JSONObject

class ConfigRepository(private val api: Api) {
    /**
     * Keeps the config the server gives in Dorderio.remoteConfig; a failed fetch keeps the one before.
     */
    suspend fun fetchRemoteConfig() {
        api.request<JSONObject>("config", null, null).result?.let { Dorderio.remoteConfig = it }
    }
}
