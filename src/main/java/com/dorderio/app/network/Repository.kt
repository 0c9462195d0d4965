package com.dorderio.app.network

import android.app.Activity
import com.dorderio.app.Credentials
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Industry
import com.dorderio.app.network.model.NetworkResult
import com.dorderio.app.network.model.ServerResult
import com.dorderio.app.utilities.mapObjectsTo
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
     * Loads the kit's palettes, colours or placeholder contents into the cache (Cache.palettes,
     * Cache.colors, Cache.contents), unless they
     * are cached already and no refresh is asked for; an entry that cannot be parsed is logged and
     * left out. The error carries the server's message, empty when it gave none.
     */
    suspend fun fetchBrandKitAssets(context: BrandKitContext, type: BrandKitAssetType, activity: Activity?, refresh: Boolean = false): NetworkResult<Unit, String> {
        val cached = when (type) {
            BrandKitAssetType.PALETTE -> Cache.palettes
            BrandKitAssetType.CONTENT -> Cache.contents
            else -> Cache.colors
        }
        if (!refresh && cached.containsKey(context.isCompany)) return NetworkResult.Success(Unit)
        val response = api.request<JSONArray>(type.endpoint(context.isCompany), null, Credentials.token())
        val items = response.result?.takeIf { response.success }
            ?: return NetworkResult.Error(response.status, "")
        fun <T : Any> parse(jo: JSONObject, item: (JSONObject) -> T): T? =
            try { item(jo) } catch (e: Exception) { BrandKitContext.logParseError(jo, e); null }
        if (type == BrandKitAssetType.PALETTE)
            Cache.palettes[context.isCompany] = items.mapObjectsTo(mutableListOf<BrandKitPalette>()) { parse(it, ::BrandKitPalette) }
        else
            (if (type == BrandKitAssetType.CONTENT) Cache.contents else Cache.colors)[context.isCompany] =
                items.mapObjectsTo(mutableListOf<BrandKitAsset>()) { parse(it, ::BrandKitAsset) }
        return NetworkResult.Success(Unit)
    }

    /**
     * The text rewritten by the API's AI as the prompt asks, in the result's "text"; 402 when the
     * user has no AI credit left.
     */
    suspend fun rewriteText(prompt: String): ApiResponse<JSONObject> =
        api.request("ai/rewrite", JSONObject().put("prompt", prompt).toJsonRequestBody(), Credentials.token())

    /**
     * Makes the user's digital card from the user's profile, in the colour ("#RRGGBB").
     */
    suspend fun createCard(color: String): ApiResponse<JSONObject> =
        api.request("cards", JSONObject().put("color", color).toJsonRequestBody(), Credentials.token())
}
