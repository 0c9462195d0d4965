package com.dorderio.app.model

import com.dorderio.core.base.appContext
import java.io.File
import org.json.JSONObject

/**
 * An element a picker offers for a design: a text, a sticker, a logo or an icon, with its
 * thumbnail and, for marketplace items, what it costs and how it is licensed.
 */
class EditorElement(val id: String, val type: ElementType) : EditableMedia(), ElementItem {
    var text: String? = null

    /**
     * A label shown with the element, such as the MLS field a text comes from.
     */
    var mediaId: String? = null

    var description: String? = null
    var size: Size? = null

    /**
     * The element's SVG source once loaded; it then stands in for url.
     */
    var svgString: String? = null

    /**
     * Where a marketplace element comes from, and its pricing model ("free", "oneoff",
     * "subscription", "business") and collection.
     */
    var provider: String? = null
    var model: String? = null
    var collection: String? = null

    /**
     * The API's type of the element's content.
     */
    var contentType: String? = null
    var priceCode: String? = null
    var isVector = false

    /**
     * Whether the element is drawn without the icon background.
     */
    var cleanIcon = false

    /**
     * The marketplace item as the API returned it, sent back when the element is bought.
     */
    var purchaseData: JSONObject? = null

    /**
     * The cached thumbnail of the element's layer.
     */
    val thumbFile: File get() = thumbFileFor(id)

    override fun equals(other: Any?): Boolean = other is EditorElement && other.id == id && other.type == type

    override fun hashCode(): Int = id.hashCode() * 31 + type.hashCode()

    companion object {
        fun thumbFileFor(id: String): File = File(appContext.cacheDir, "thumb_$id.png")
    }
}
