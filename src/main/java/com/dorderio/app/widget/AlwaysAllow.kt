/*
 * Project check that returns true for every project, JSON object and flag.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

object AlwaysAllow : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = true
}
