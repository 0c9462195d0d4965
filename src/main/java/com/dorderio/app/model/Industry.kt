package com.dorderio.app.model

import org.json.JSONObject

/**
 * An industry the API lists for workspaces; subDomain names the workspace made for it.
 */
class Industry(json: JSONObject) {
    val name: String = json.optString("name")
    val subDomain: String = json.optString("sub_domain")
}
