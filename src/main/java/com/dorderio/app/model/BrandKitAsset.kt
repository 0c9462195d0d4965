package com.dorderio.app.model

import android.graphics.Color
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/**
 * A brand kit colour, or a placeholder's content (its key and the asset it links to), as the API
 * returns it: {"id", "type", "data": {"value"} or {"key", "asset_id"}}.
 */
class BrandKitAsset(jo: JSONObject = JSONObject().put("type", BrandKitAssetType.COLOR.name)) {
    var id: Long = jo.optLong("id")
    val type: String = jo.optString("type")
    private val data: JSONObject = JSONObject(jo.optJSONObject("data")?.toString() ?: "{}")

    var value: String
        get() = data.optString("value")
        set(value) { data.put("value", value) }

    var key: String
        get() = data.optString("key")
        set(value) { data.put("key", value) }

    var assetId: Long
        get() = data.optLong("asset_id")
        set(value) { data.put("asset_id", value) }

    val hexCode: String get() = value

    /**
     * The colour of the value, null when it is none.
     */
    val color: Int? get() = runCatching { Color.parseColor(value) }.getOrNull()

    /**
     * The asset as the API takes it.
     */
    fun json(): JSONObject = JSONObject().put("type", type).put("data", data)

    fun clone() = BrandKitAsset(json().put("id", id))
}

/**
 * The kit's colours once fetched, else null.
 */
fun colorsFor(context: BrandKitContext): MutableList<BrandKitAsset>? = Cache.colors[context.isCompany]

/**
 * The kit's placeholder contents once fetched, else null.
 */
fun contentsFor(context: BrandKitContext): MutableList<BrandKitAsset>? = Cache.contents[context.isCompany]
