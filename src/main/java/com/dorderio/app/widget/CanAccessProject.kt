/*
 * True only for an available project, and then only when the user is restricted or the project's
 * isOwner flag is clear.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isRestrictedUser
import org.json.JSONObject

object CanAccessProject : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = p1.isAvailable && (isRestrictedUser || !p1.isOwner)
}
