package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Size
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stock stickers the API lists (api/search/stickers), in a grid of their images.
 */
open class StickerPicker : ElementPicker() {
    override val screen: Screen = Screen.STICKER_PICKER

    open val path: String get() = "api/search/stickers"

    override val hasCategories get() = true

    override val spanCount get() = 4

    override fun refresh(refresh: Boolean) {
        fetchElements(refresh, path, "&where[active]=1&where[isText]=0")
        super.refresh(refresh)
    }

    /**
     * Each entry's "id", "name", "url" (its image), "width" and "height".
     */
    override fun parseElements(jaData: JSONArray, joResult: JSONObject?, isDataWrapped: Boolean): List<EditorElement> =
        (0 until jaData.length()).map { jaData.getJSONObject(it) }.map {
            EditorElement(it.getString("id"), ElementType.sticker).apply {
                description = it.optString("name")
                size = Size(it.optInt("width"), it.optInt("height"))
                thumbUrl = it.getString("url")
                url = thumbUrl
            }
        }
}

/**
 * The shapes the API lists (api/search/shapes), as the sticker picker shows stickers.
 */
class ShapePicker : StickerPicker() {
    override val screen: Screen = Screen.SHAPE_PICKER

    override val path: String get() = "api/search/shapes"
}
