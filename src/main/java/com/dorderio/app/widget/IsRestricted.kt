/*
 * Exact negation of CanAccessProject: true for an unavailable project, or for an owned one when
 * the user is not restricted.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isRestrictedUser
import org.json.JSONObject

object IsRestricted : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = !p1.isAvailable || (!isRestrictedUser && p1.isOwner)
}
