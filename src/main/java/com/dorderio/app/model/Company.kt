package com.dorderio.app.model

import org.json.JSONObject

/**
 * A company (workspace) as the API returns it, with the user's membership of it: permissions and
 * restriction.
 */
class Company(val data: JSONObject) {
    val name: String get() = data.optString("name")

    /**
     * "business" or "enterprise" once paid for, else "free" or "trial".
     */
    val plan: String get() = data.optString("plan")

    val permissions: List<String> get() = data.optJSONArray("permissions")?.let { list -> List(list.length()) { list.getString(it) } }.orEmpty()

    val restricted: Boolean get() = data.optBoolean("restricted")

    val flagged: Boolean get() = data.optBoolean("flagged")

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
