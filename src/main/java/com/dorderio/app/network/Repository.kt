package com.dorderio.app.network

import android.app.Activity
import com.dorderio.app.AppConfig
import com.dorderio.app.Credentials
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.Cache
import com.dorderio.app.model.folderCacheKey
import com.dorderio.app.model.Industry
import com.dorderio.app.model.MlsResult
import com.dorderio.app.network.model.NetworkResult
import com.dorderio.app.network.model.ServerResult
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's general calls to the API: credit, industries, referral status.
 */
class Repository(val api: Api) {
    /**
     * The brand kit lists being loaded now, by kit (true for the company's) and type, so that a
     * second screen waits for the first one's answer (brandKitCallResults) instead of asking again.
     */
    val pendingBrandKitCalls: MutableSet<Pair<Boolean, BrandKitAssetType>> = mutableSetOf()

    val brandKitCallResults: MutableMap<Pair<Boolean, BrandKitAssetType>, NetworkResult<Unit, String>> = mutableMapOf()

    /**
     * GETs the url from the host as the signed-in user; the result is the JSON (array or object)
     * the server answered with success, else null.
     */
    suspend fun request(url: String, host: String = AppConfig.apiUrl): ApiResponse<Any> {
        val response = api.request<String>(url, null, Credentials.token(), MethodType.GET, host)
        val text = response.result?.trim()
        val result: Any? = try {
            if (text == null) null else if (text.startsWith("[")) JSONArray(text) else JSONObject(text)
        } catch (e: JSONException) {
            null
        }
        return ApiResponse(result, response.status)
    }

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
        return response.result?.let { ServerResult.Success(it.optInt("value")) }
            ?: ServerResult.Failure(response.status)
    }

    /**
     * The text translated into the language (an ISO 639 code) by the API's AI, in the result's "text".
     */
    suspend fun translate(text: String, language: String): ApiResponse<JSONObject> =
        api.request("ai/translate", JSONObject().put("text", text).put("language", language).toJsonRequestBody(), Credentials.token())

    /**
     * Uploads the file's bytes under its name; the result's "url" is where the server keeps it.
     */
    suspend fun upload(name: String?, bytes: ByteArray): ApiResponse<JSONObject> =
        api.request("uploads?name=${android.net.Uri.encode(name)}", bytes.toRequestBody("application/octet-stream".toMediaType()), Credentials.token())

    /**
     * A video script the API's AI writes for the prompt, in the result's "text".
     */
    suspend fun generateVideoScript(prompt: String): ApiResponse<JSONObject> =
        api.request("ai/video-script", JSONObject().put("prompt", prompt).toJsonRequestBody(), Credentials.token())

    /**
     * Loads the kit's palettes, colours, placeholder contents or fonts into the cache (Cache.palettes,
     * Cache.colors, Cache.contents), unless they
     * are cached already and no refresh is asked for; an entry that cannot be parsed is logged and
     * left out. The error carries the server's message, empty when it gave none.
     */
    suspend fun fetchBrandKitAssets(context: BrandKitContext, type: BrandKitAssetType, activity: Activity?, refresh: Boolean = false): NetworkResult<Unit, String> {
        if (type == BrandKitAssetType.FONT) return fetchBrandKitFonts(context, refresh)
        if (type == BrandKitAssetType.LOGO || type == BrandKitAssetType.ICON || type == BrandKitAssetType.IMAGE) return fetchBrandKitImages(context, type, refresh)
        val cached = when (type) {
            BrandKitAssetType.PALETTE -> Cache.palettes
            BrandKitAssetType.CONTENT -> Cache.contents
            else -> Cache.colors
        }
        if (!refresh && cached.containsKey(context.isCompany)) return NetworkResult.Success(Unit)
        val response = api.request<JSONArray>(type.endpoint(context.isCompany), null, Credentials.token())
        val items = response.result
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
     * Loads the kit's logos, icons or images at its root into the cache the asset screens read
     * (Cache.folderContents), unless they are cached already and no refresh is asked for.
     */
    private suspend fun fetchBrandKitImages(context: BrandKitContext, type: BrandKitAssetType, refresh: Boolean): NetworkResult<Unit, String> {
        val key = folderCacheKey(context, type, 0L)
        if (!refresh && Cache.folderContents().containsKey(key)) return NetworkResult.Success(Unit)
        val response = api.request<JSONArray>(type.endpoint(context.isCompany), null, Credentials.token())
        val items = response.result
            ?: return NetworkResult.Error(response.status, response.message.orEmpty())
        Cache.folderContents()[key] = items.mapObjectsTo(mutableListOf<Any>()) { jo ->
            try { BrandKitImage(jo).takeIf { it.type == type.name } } catch (e: Exception) { BrandKitContext.logParseError(jo, e); null }
        }
        return NetworkResult.Success(Unit)
    }

    /**
     * The elements the API lists at the path (such as "api/search/stickers") for the search, with
     * the query's conditions ("&where[active]=1"), under the result's "data".
     */
    suspend fun fetchElements(path: String, search: String, query: String): ApiResponse<JSONObject> =
        api.request("$path?search=${java.net.URLEncoder.encode(search, "UTF-8")}$query", null, Credentials.token())

    /**
     * The text the API's AI writes for the prompt, as the response's message; a failure's message
     * is the server's error.
     */
    suspend fun generateText(prompt: String): ApiResponse<JSONObject> =
        api.request("ai/text", JSONObject().put("prompt", prompt).toJsonRequestBody(), Credentials.token())

    /**
     * Reports an AI text as bad: the prompt, the text written for it and where the writer was
     * opened from.
     */
    suspend fun reportAiText(prompt: String, result: String, source: String): ApiResponse<JSONObject> =
        api.request("ai/report", JSONObject().put("prompt", prompt).put("result", result).put("source", source).toJsonRequestBody(), Credentials.token())

    /**
     * The listings (MLS) with these ids; none when they cannot be had.
     */
    suspend fun fetchMlsListings(ids: List<String>): List<MlsResult> {
        val response = api.request<JSONArray>("mls/listings?ids=${ids.joinToString(",")}", null, Credentials.token())
        val listings = response.result ?: return emptyList()
        return (0 until listings.length()).map { gson.fromJson(listings.getJSONObject(it).toString(), MlsResult::class.java) }
    }


    /**
     * Makes the user's digital card from the user's profile, in the colour ("#RRGGBB").
     */
    suspend fun createCard(color: String): ApiResponse<JSONObject> =
        api.request("cards", JSONObject().put("color", color).toJsonRequestBody(), Credentials.token())
}
