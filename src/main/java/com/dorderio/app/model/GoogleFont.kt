package com.dorderio.app.model

import org.json.JSONObject

/**
 * A Google font, as the font list gives it: its family, the scripts it covers (subsets, such as
 * "latin" or "cyrillic") and its files by style.
 */
class GoogleFont(json: JSONObject) : FontFamily(json.getString("family")) {
    val files: Map<String, String> = json.optJSONObject("files")?.let { files -> files.keys().asSequence().associateWith { files.getString(it) } }.orEmpty()
    val styles: List<String> get() = files.keys.toList()
    val subsets: List<String> = json.optJSONArray("subsets")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()

    init {
        variants = files
    }
}
