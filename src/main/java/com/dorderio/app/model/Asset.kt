package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * An item of a brand kit as the API returns it: {"id", "type", "order", "folder_id", "data"},
 * where data holds the item's own fields (name, thumb_url, url, license_id and the rest).
 */
abstract class Asset(var id: Long, var type: String, var order: Int, var folderId: Long) {
    var name: String = ""
    var thumbUrl: String = ""
    var downloadUrl: String? = null
    var licenseId: String? = null

    /**
     * Where a licensed item's purchase is confirmed, as the licence gave it.
     */
    var purchaseLink: String? = null

    /**
     * Set while the server has yet to give the item its order.
     */
    var orderPending = false

    /**
     * Set on an item just added, until it is shown.
     */
    var isNew = false

    /**
     * Whether the item's image is loaded.
     */
    var loaded = false

    /**
     * The labels the item is tagged with ({"tags": {"labels": [...]}}), such as the flow that made
     * it; null when it has none.
     */
    var labels: JSONArray? = null

    constructor(joItem: JSONObject) : this(joItem.optLong("id"), joItem.optString("type"), joItem.optInt("order"), joItem.optLong("folder_id")) {
        joItem.optJSONObject("data")?.run {
            name = optString("name")
            thumbUrl = optString("thumb_url")
            downloadUrl = optString("url").ifEmpty { null }
            licenseId = optString("license_id").ifEmpty { null }
            purchaseLink = optString("purchase_url").ifEmpty { null }
        }
        labels = joItem.optJSONObject("tags")?.optJSONArray("labels")
    }

    /**
     * Writes the item's own fields into its data object.
     */
    open fun writeJson(jo: JSONObject): JSONObject = jo

    /**
     * The item as the API takes it; the order is left out while the server is to assign it.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        if (!orderPending) put("order", order)
        if (folderId != 0L) put("folder_id", folderId)
        put("data", writeJson(JSONObject().put("name", name)))
        labels?.let { put("tags", JSONObject().put("labels", it)) }
    }

    open val joWithId: JSONObject get() = toJson().put("id", id)

    /**
     * Adds the item to the cached list of its kind in the context's kit; returns the kind, or null
     * when nothing was to be stored.
     */
    abstract fun saveToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType?

    abstract fun clone(): Asset

    /**
     * The key of the cached list of the item's folder (Cache.folderContents), null at the root.
     */
    fun cacheKey(): String? = folderId.takeIf { it > 0L }?.toString()

    /**
     * The URL of the licensed file, the one without a watermark.
     */
    fun getLicensedUrl(context: Context): String? = downloadUrl

    fun getPurchaseUrl(): String = purchaseLink.orEmpty()

    /**
     * The item as media to put in a design, licensed under the item's license.
     */
    fun toMedia(): Media = Media(Media.typeOnlineUrl).also {
        it.url = downloadUrl
        it.thumbUrl = thumbUrl
        it.assetId = id.toString()
        it.assetName = name
        it.licenseId = licenseId
    }
}
