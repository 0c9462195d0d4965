/*
 * Project check that returns false for every project, JSON object and flag value.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

object AlwaysDeny23 : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = false
}
