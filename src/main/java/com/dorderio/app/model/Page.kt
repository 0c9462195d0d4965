package com.dorderio.app.model

import org.json.JSONObject

/**
 * A page of a project as the API lists it: its content and the image rendered of it.
 */
class Page(val data: JSONObject) {
    fun key(): String = data.optString("key")

    /**
     * A hidden page stays in the project but is left out where its pages are used.
     */
    val isHidden: Boolean get() = data.optBoolean("hidden")

    /**
     * The unit the page's size is given in: "px", or a print unit such as "mm" or "in".
     */
    val unit: String get() = data.optString("unit", "px")

    /**
     * Whether anything has been placed on the page.
     */
    fun hasContent(): Boolean = (data.optJSONArray("elements")?.length() ?: 0) > 0

    /**
     * The address of the page's image at a size, given as the path segment of its width, such as
     * "/344/", in place of "/{size}/".
     */
    fun imageUrl(size: String): String = data.optString("image_url").replace("/{size}/", size)
}
