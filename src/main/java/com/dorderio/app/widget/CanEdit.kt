/*
 * Allows the action exactly when the project is available; nothing else affects the result.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

object CanEdit : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = p1.isAvailable
}
