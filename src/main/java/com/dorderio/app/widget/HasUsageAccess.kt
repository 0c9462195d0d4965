/*
 * Returns the global usageAccessGranted value, so the answer is the same for every project and
 * argument.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.usageAccessGranted
import org.json.JSONObject

object HasUsageAccess : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = usageAccessGranted
}
