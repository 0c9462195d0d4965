package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/*
 * The brand kit items the asset screens list: folders, images (logos, icons, images) and media, and
 * the caches they are kept in while the app runs.
 */

/**
 * The key under which the kit's items of the type in the folder (0 at the root) are cached in
 * Cache.folderContents.
 */
fun folderCacheKey(context: BrandKitContext, type: BrandKitAssetType, folderId: Long): String =
    "${context.preferenceValue()}_${type.name}_$folderId"

/**
 * Adds the item at the top of its cached list, if the list is cached; gives the type, or null when
 * nothing was stored.
 */
private fun Asset.saveTo(context: BrandKitContext, type: BrandKitAssetType, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
    val list = Cache.folderContents()[folderCacheKey(context, type, folderId)] ?: return null
    if (onlyIfNew && list.any { (it as? Asset)?.id == id })
        return null
    list.add(0, this)
    return type
}

private val folderCaches = mutableMapOf<Boolean, MutableMap<Long, MutableList<BrandKitFolder>>>()

/**
 * The sub folders of each folder (by its id) of the kit, as its resources listed them.
 */
fun folderCache(context: BrandKitContext): MutableMap<Long, MutableList<BrandKitFolder>> =
    folderCaches.getOrPut(context.isCompany) { mutableMapOf() }

/**
 * A folder of the kit: {"type": "FOLDER", "data": {"name", "asset_type"}}; it holds items of its
 * asset type (LOGO, ICON …), and sub folders.
 */
class BrandKitFolder(jo: JSONObject = JSONObject().put("type", BrandKitAssetType.FOLDER.name)) : Asset(jo) {
    var assetType: String = jo.optJSONObject("data")?.optString("asset_type").orEmpty()

    override fun writeJson(jo: JSONObject): JSONObject = jo.put("asset_type", assetType)

    override fun saveToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean) =
        saveTo(context, BrandKitAssetType.FOLDER, folderId, onlyIfNew)

    override fun clone(): Asset = BrandKitFolder(joWithId.put("folder_id", folderId))
}

/**
 * A logo, icon or image of the kit: {"type", "data": {"name", "url", "thumb_url", "width", "height"}}.
 */
class BrandKitImage(jo: JSONObject) : Asset(jo) {
    constructor(type: BrandKitAssetType) : this(JSONObject().put("type", type.name))

    var url: String = jo.optJSONObject("data")?.optString("url").orEmpty()

    var size: Size = jo.optJSONObject("data").let { Size(it?.optDouble("width", 0.0)?.toFloat() ?: 0f, it?.optDouble("height", 0.0)?.toFloat() ?: 0f) }

    override fun writeJson(jo: JSONObject): JSONObject =
        jo.put("url", url).put("thumb_url", thumbUrl).put("width", size.width).put("height", size.height)

    override fun saveToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean) =
        saveTo(context, BrandKitAssetType.valueOf(type), folderId, onlyIfNew)

    override fun clone(): Asset = BrandKitImage(joWithId.put("folder_id", folderId))
}

/**
 * A video or other media of the kit: {"type", "data": {"name", "media_type", "url", "thumb_url",
 * "width", "height"}}; media type 1 is an image, 2 a video.
 */
class BrandKitMediaItem(jo: JSONObject) : Asset(jo) {
    var mediaType: Int = jo.optJSONObject("data")?.optInt("media_type") ?: 0

    var url: String = jo.optJSONObject("data")?.optString("url").orEmpty()

    var size: Size = jo.optJSONObject("data").let { Size(it?.optDouble("width", 0.0)?.toFloat() ?: 0f, it?.optDouble("height", 0.0)?.toFloat() ?: 0f) }

    override fun writeJson(jo: JSONObject): JSONObject =
        jo.put("media_type", mediaType).put("url", url).put("thumb_url", thumbUrl).put("width", size.width).put("height", size.height)

    override fun saveToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean) =
        saveTo(context, BrandKitAssetType.valueOf(type), folderId, onlyIfNew)

    override fun clone(): Asset = BrandKitMediaItem(joWithId.put("folder_id", folderId))
}

/**
 * The font and size a brand kit text is set in.
 */
class TextSettings(val font: FontChoice, val size: Float)

/**
 * A text of the kit: {"type": "TEXT", "data": {"name", "content", "font_family", "font_style",
 * "font_size", "color"}}.
 */
class BrandKitText(jo: JSONObject = JSONObject().put("type", BrandKitAssetType.TEXT.name)) : Asset(jo) {
    constructor(type: String) : this(JSONObject().put("type", type))

    private val data: JSONObject = JSONObject(jo.optJSONObject("data")?.toString() ?: "{}")

    var content: String?
        get() = data.optString("content").ifEmpty { null }
        set(value) { data.put("content", value) }

    fun setTextSettings(settings: TextSettings) {
        data.put("font_family", settings.font.family.name).put("font_style", settings.font.style).put("font_size", settings.size.toDouble())
    }

    /**
     * The colour as a hex code, such as "#000000".
     */
    fun setColor(color: String) {
        data.put("color", color)
    }

    override fun writeJson(jo: JSONObject): JSONObject {
        data.keys().forEach { if (it != "name") jo.put(it, data.get(it)) }
        return jo
    }

    override fun saveToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? {
        val list = context.textsCache()[folderId] ?: return null
        if (onlyIfNew && list.any { it.id == id })
            return null
        list.add(0, this)
        return BrandKitAssetType.TEXT
    }

    override fun clone(): BrandKitText = BrandKitText(joWithId.put("folder_id", folderId))
}

private val textsCaches = mutableMapOf<Boolean, MutableMap<Long, MutableList<BrandKitText>>>()

/**
 * The kit's texts of each folder (by its id, 0 at the root) once fetched.
 */
fun BrandKitContext.textsCache(): MutableMap<Long, MutableList<BrandKitText>> =
    textsCaches.getOrPut(isCompany) { mutableMapOf() }
