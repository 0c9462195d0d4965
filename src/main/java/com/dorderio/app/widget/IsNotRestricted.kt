/*
 * True only when usageEnabled is off and the project is neither locked nor read-only.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.usageEnabled
import org.json.JSONObject

object IsNotRestricted : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = !usageEnabled && !p1.isLocked && !p1.isReadOnly
}
