package com.dorderio.app.network

import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.core.base.sharedPrefs
import org.json.JSONObject

class AccountRepository(private val api: Api) {
    /**
     * True once there is a signed-in account: without one, the API makes a temporary account,
     * which the user can register later; false when the server can't be reached.
     */
    suspend fun ensureSignedIn(): Boolean {
        if (isSignedIn()) return true
        val account = api.request<JSONObject>("user/anonymous", JSONObject().toJsonRequestBody(), null).result ?: return false
        signIn(account)
        return isSignedIn()
    }
}

/**
 * Keeps the token and the user record of an account the API gave.
 */
fun signIn(account: JSONObject) {
    val user = account.getJSONObject("user")
    sharedPrefs().edit().putString("prefsKeyJwtToken", account.getString("token"))
        .putString("user_email", user.optString("email")).putBoolean("validated", user.optBoolean("email_validated")).apply()
    Cache.storeUserDetails(user)
}
