package com.dorderio.app

/**
 * Where the app's requests go in the environment it runs in.
 */
object AppEnvironment {
    /**
     * The API's base URL, which a setting points at this machine.
     */
    fun baseUrl(): String = AppConfig.apiUrl
}
