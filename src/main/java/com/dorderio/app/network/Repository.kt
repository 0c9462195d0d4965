package com.dorderio.app.network

import com.dorderio.app.Credentials
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Industry
import com.dorderio.app.network.model.ServerResult
import com.dorderio.app.utilities.userPrefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's general calls to the API: credit, industries, referral status.
 */
class Repository(val api: Api) {
    /**
     * Keeps the user's current AI credit in the user's preferences.
     */
    suspend fun refreshCredit() {
        api.request<JSONObject>("user/credit", null, Credentials.token()).result?.let {
            userPrefs.edit().putInt("credits", it.optInt("credits")).apply()
        }
    }

    /**
     * Keeps the industries, in the language, in Cache.industries; a failed fetch leaves it as it was.
     */
    suspend fun fetchIndustries(language: String) {
        val industries = api.request<JSONArray>("industries?lang=$language", null, null).result ?: return
        Cache.industries = (0 until industries.length()).map { Industry(industries.getJSONObject(it)) }
    }

    /**
     * How many referrals the user may still send this month.
     */
    suspend fun fetchReferralStatus(): ServerResult<Number> {
        val response = api.request<JSONObject>("business/user-referral/status", null, Credentials.token())
        return response.result?.takeIf { response.success }?.let { ServerResult.Success(it.optInt("value")) }
            ?: ServerResult.Failure(response.status)
    }

    /**
     * The text translated into the language (an ISO 639 code) by the API's AI, in the result's "text".
     */
    suspend fun translate(text: String, language: String): ApiResponse<JSONObject> =
        api.request("ai/translate", JSONObject().put("text", text).put("language", language).toJsonRequestBody(), Credentials.token())

    /**
     * Makes the user's digital card from the user's profile, in the colour ("#RRGGBB").
     */
    suspend fun createCard(color: String): ApiResponse<JSONObject> =
        api.request("cards", JSONObject().put("color", color).toJsonRequestBody(), Credentials.token())
}
