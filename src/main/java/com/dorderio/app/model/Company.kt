package com.dorderio.app.model

import org.json.JSONObject

/**
 * A company (workspace) as the API returns it.
 */
class Company(val data: JSONObject) {
    val name: String get() = data.optString("name")

    /**
     * The company's subdomain of the app's web address, null when it has none.
     */
    val subdomain: String? get() = data.optString("subdomain").ifEmpty { null }

    /**
     * The settings of the company's listings service (MLS), as JSON.
     */
    val mlsConfig: String? get() = data.optJSONObject("mls_config")?.takeIf { it.length() > 0 }?.toString()

    val mlsIds: List<String>? get() = data.optJSONArray("mls_ids")?.let { ids -> List(ids.length()) { ids.getString(it) } }
}
