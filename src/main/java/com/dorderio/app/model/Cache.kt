package com.dorderio.app.model

import android.content.SharedPreferences
import com.dorderio.app.utilities.userCompany
import com.dorderio.app.utilities.userPrefs
import org.json.JSONObject

/**
 * Data the app keeps: the user record between starts, the rest while it runs.
 */
object Cache {
    /**
     * The industries the API lists, once fetched (Dorderio.repository.fetchIndustries).
     */
    var industries: List<Industry>? = null

    /**
     * Keeps the user record that the API returned.
     */
    fun storeUserDetails(details: JSONObject, prefs: SharedPreferences = userPrefs) {
        prefs.edit().putString("details", details.toString()).apply()
    }

    fun userDetails(prefs: SharedPreferences): JSONObject = prefs.getString("details", null)?.let(::JSONObject) ?: JSONObject()

    /**
     * Parts of the keys under which PDF projects are cached (clearPdfProjectsCache drops them).
     */
    val pdfCacheKeys = mutableSetOf<String>()

    /**
     * The ids of the brand templates the user bought.
     */
    val ownedTemplateIds = mutableListOf<Long>()

    /**
     * The brand kit palettes once fetched: the company's under true, the user's under false.
     */
    val palettes = mutableMapOf<Boolean, MutableList<BrandKitPalette>>()

    /**
     * The brand kit colours once fetched, keyed as palettes are.
     */
    val colors = mutableMapOf<Boolean, MutableList<BrandKitAsset>>()

    /**
     * The brand kit placeholder contents once fetched, keyed as palettes are.
     */
    val contents = mutableMapOf<Boolean, MutableList<BrandKitAsset>>()

    /**
     * The elements each element picker fetched last, by its screen's name.
     */
    val elements = mutableMapOf<String, List<ElementItem>>()

    /**
     * The fields of the listings (MLS) feeds the company's MLS config names, by feed: each field's
     * key in a listing's data and its label ({"feed": [{"key": "price", "label": "Price"}]}).
     */
    val feeds: Map<String, List<MlsField>>?
        get() = userCompany()?.mlsConfig?.let(::JSONObject)?.let { config ->
            config.keys().asSequence().associateWith { feed ->
                config.optJSONArray(feed)?.let { fields -> List(fields.length()) { MlsField(fields.getJSONObject(it)) } }.orEmpty()
            }
        }

    class MlsField(json: JSONObject) {
        val key: String = json.optString("key")
        val label: String = json.optString("label")
    }

    private val folders = mutableMapOf<String, MutableList<Any>>()

    /**
     * The items of each brand kit folder, by the folder's cache key.
     */
    fun folderContents(): MutableMap<String, MutableList<Any>> = folders
}
