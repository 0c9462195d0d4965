package com.dorderio.app.model

import org.json.JSONObject

/**
 * A font uploaded to a brand kit, as the API returns it ({"id", "type", "data"}, or the data
 * alone): its id, name, family and the variants uploaded, each a style and width with its file.
 */
class BrandKitFont(item: JSONObject) {
    val id: Long = item.optLong("id")
    private val json: JSONObject = item.optJSONObject("data") ?: item
    val name: String = json.optString("name")
    val fontFamily: String = json.optString("font_family")
    val variants: List<Variant> = json.optJSONArray("variants")?.let { list -> List(list.length()) { Variant(list.getJSONObject(it)) } }.orEmpty()

    class Variant(json: JSONObject) {
        val style: String = json.optString("style")
        val width: String? = json.optString("width").ifEmpty { null }
        val url: String = json.optString("url")
    }

    /**
     * The variant of the style and width (any width when null), ignoring case.
     */
    fun findVariant(style: String, width: String?): Variant? =
        variants.firstOrNull { it.style.equals(style, true) && (width == null || it.width == width) }
}
