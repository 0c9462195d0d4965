package com.dorderio.app.model

import org.json.JSONObject

/**
 * The text fields of a digital card, each under its key in the card's "fields".
 */
enum class CardItemType(val key: String) {
    JOB_TITLE("job_title"),
    COMPANY("company"),
    EMAIL("email"),
    PHONE("phone"),
    COMPANY_WEBSITE("website")
}

/**
 * A digital business card as the API returns it: its address (which its QR code holds), its images
 * and its fields.
 */
data class DigitalCard(val id: String, val url: String, val coverUrl: String?, val photoUrl: String?, val logoUrl: String?, val name: String, private val fields: JSONObject) {
    constructor(json: JSONObject) : this(
        json.getString("id"), json.getString("url"), json.optString("cover_url").ifEmpty { null }, json.optString("photo_url").ifEmpty { null },
        json.optString("logo_url").ifEmpty { null }, json.optString("name"), json.optJSONObject("fields") ?: JSONObject()
    )

    fun fieldValue(type: CardItemType): String? = fields.optString(type.key).ifEmpty { null }
}
