/*
 * True only for an available project whose isOwner flag is set.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

object CanShareProject : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = p1.isAvailable && p1.isOwner
}
