package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A listing found in the listings service (MLS), passed to the MLS pickers as JSON: its title,
 * description, images, and its fields (price, rooms and the rest) by name.
 */
class MlsResult(
    val title: String? = null,
    val description: String? = null,
    val images: List<MlsImage> = emptyList(),
    @SerializedName("data") private val fields: Map<String, Any?>? = null
) {
    class MlsImage(val thumbUrl: String?, val url: String?)

    val data: JSONObject? get() = fields?.let { JSONObject(it) }
}
