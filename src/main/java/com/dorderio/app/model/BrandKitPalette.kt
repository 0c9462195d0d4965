/*
 * Models a brand-kit color palette asset built from a JSON item whose "data" object supplies its
 * name, id and colors. The JSON constructor fills the fields, joWithId writes the id back so
 * clone() can rebuild an equal copy, and saveToCache inserts the palette into the context's cached
 * list.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.mapObjectsTo
import org.json.JSONArray
import org.json.JSONObject

class BrandKitPalette : Asset {

    var paletteId: Long = 0
    var colors = mutableListOf<BrandKitColor>()

    override fun writeJson(jo: JSONObject): JSONObject {
        val array = JSONArray()
        colors.forEach {
            array.put(it.json)
        }

        return jo.put("colors", array)
    }

    override fun saveToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? =
        context.cachedPalettes().let { palettes ->
            // When only new palettes are wanted, skip if the cache is missing or already holds one with the same id
            if (onlyIfNew && (palettes == null || palettes.any { it.id == this.id }))
                null
            else {
                // Inserting at index 0 puts the newest palette first; when the cache is null and
                // onlyIfNew is false, nothing is stored but PALETTE is still returned.
                palettes?.add(0, this)
                BrandKitAssetType.PALETTE
            }
        }

    override fun clone() = BrandKitPalette(joWithId)

    constructor(type: String = BrandKitAssetType.PALETTE.toString()) : super(0L, type, 0, 0L)

    override val joWithId: JSONObject
        get() = super.joWithId.apply {
            getJSONObject("data").put("id", paletteId)
        }

    constructor(joItem: JSONObject) : super(joItem) {
        joItem.getJSONObject("data").run {
            name = optString("name")
            paletteId = optLong("id")
            // This must follow the id read above so each color gets the palette's id; a missing
            // "colors" array leaves the list empty.
            optJSONArray("colors")?.mapObjectsTo(colors) { o -> BrandKitColor(o).also { it.paletteId = this@BrandKitPalette.paletteId } }
        }
    }
}
