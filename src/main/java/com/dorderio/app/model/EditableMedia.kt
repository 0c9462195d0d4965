package com.dorderio.app.model

import kotlin.math.max

/**
 * An image that can be put in a design and licensed: its full and thumbnail URLs and, for
 * marketplace items, the sizes it comes in.
 */
open class EditableMedia : License {
    override var licenseId: String? = null
    var url: String? = null
    var thumbUrl: String? = null
    override var price = 0.0
    override var businessUpsell = false

    /**
     * The sizes the image is offered in, when the API lists them.
     */
    var versions: ArrayList<ElementVersion>? = null

    /**
     * The brand kit asset the media was made from, while it is being licensed.
     */
    @Transient
    var asset: Asset? = null

    /**
     * One size of an image: its key in the API's version map, URL and dimensions.
     */
    class ElementVersion(val key: String, val url: String, val width: Float, val height: Float) {
        val size: Size get() = Size(width, height)
    }

    /**
     * The smallest version whose longer side covers thumbSize, else the largest one; null without
     * versions.
     */
    fun getBestThumbVersion(thumbSize: Int): ElementVersion? =
        versions?.filter { max(it.width, it.height) >= thumbSize }?.minByOrNull { it.width * it.height }
            ?: versions?.maxByOrNull { it.width * it.height }
}
