package com.dorderio.app.network

import com.dorderio.app.Credentials
import com.dorderio.core.base.sharedPrefs
import org.json.JSONObject

/**
 * The user's account on the API: registration, the token, the password, email validation, and the
 * transfer of projects to another app.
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

    /**
     * Registers the email with the code mailed to it and the password; the result holds the token.
     * 400 is a wrong code, 409 an email that has an account already.
     */
    suspend fun registerWithCode(email: String, code: String, password: String): ApiResponse<JSONObject> =
        api.request("user/register", JSONObject().put("email", email).put("code", code).put("password", password).toJsonRequestBody(), Credentials.token())

    /**
     * Asks the API for a fresh token for the signed-in account and keeps it.
     */
    suspend fun refreshToken(): ApiResponse<JSONObject> {
        val response = api.request<JSONObject>("user/token", JSONObject().toJsonRequestBody(), Credentials.token())
        response.result?.optString("token")?.ifEmpty { null }?.let { sharedPrefs().edit().putString("prefsKeyJwtToken", it).apply() }
        return response
    }

    /**
     * Mails a link to reset the password; 429 while one sent earlier is still fresh.
     */
    suspend fun requestPasswordReset(email: String): ApiResponse<JSONObject> =
        api.request("user/password/reset", JSONObject().put("email", email).toJsonRequestBody(), null)
}
