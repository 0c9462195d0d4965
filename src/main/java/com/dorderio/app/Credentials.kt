package com.dorderio.app

import com.dorderio.core.base.sharedPrefs

/**
 * The signed-in user's API token, stored on sign-in and registration.
 */
object Credentials {
    fun token(): String? = sharedPrefs().getString("prefsKeyJwtToken", null)
}
