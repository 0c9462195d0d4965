package com.dorderio.app

import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.sharedPrefs
import com.dorderio.logos.R

/**
 * Where the app's API is and how the app names itself to it. The API address is a setting: the
 * "api_url" preference when set, else the api_url resource.
 */
object AppConfig {
    val apiUrl: String
        get() = sharedPrefs().getString("api_url", null) ?: getStringResource(R.string.api_url)

    /**
     * The web editor's page: the "editor_url" preference when set, else the editor_url resource.
     */
    val editorUrl: String
        get() = sharedPrefs().getString("editor_url", null) ?: getStringResource(R.string.editor_url)

    fun clientKey(): String = getStringResource(R.string.client_key)
}
