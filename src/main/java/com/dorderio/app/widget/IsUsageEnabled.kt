/*
 * Exposes the global usageEnabled flag as a project check; IsNotRestricted requires this same flag
 * to be off.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.usageEnabled
import org.json.JSONObject

object IsUsageEnabled : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = usageEnabled
}
