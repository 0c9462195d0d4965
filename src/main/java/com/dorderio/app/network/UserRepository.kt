package com.dorderio.app.network

import com.dorderio.app.Credentials
import com.dorderio.core.base.sharedPrefs
import org.json.JSONObject

/**
 * The user's account on the API: email validation and the transfer of projects to another app.
 */
class UserRepository(private val api: Api) {
    /**
     * Emails a validation code to the address; 429 while a code sent earlier is still fresh.
     */
    suspend fun requestValidationCode(email: String, clientKey: String): ApiResponse<JSONObject> =
        api.request("user/email/code", JSONObject().put("email", email).put("client_key", clientKey).toJsonRequestBody(), Credentials.token())

    /**
     * 200 validates the email, 400 is a wrong code.
     */
    suspend fun validateEmailCode(email: String, validationCode: String, clientKey: String): ApiResponse<JSONObject> {
        val body = JSONObject().put("email", email).put("code", validationCode).put("client_key", clientKey)
        val response = api.request<JSONObject>("user/email/validate", body.toJsonRequestBody(), Credentials.token())
        if (response.success) sharedPrefs().edit().putBoolean("validated", true).apply()
        return response
    }

    /**
     * Asks for the projects of the user of the source app to be transferred; the result names the
     * original requester when a transfer was asked for before.
     */
    suspend fun sendTransferTicket(sourceApp: String, sourceUserId: String): ApiResponse<JSONObject> =
        api.request("transfer/ticket", JSONObject().put("source_app", sourceApp).put("source_user_id", sourceUserId).toJsonRequestBody(), Credentials.token())
}
