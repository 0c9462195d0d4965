/*
 * Requires an available project plus either the global editing flag, or a locked project while
 * import is enabled, so a locked project passes even with editing off.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.editingEnabled
import com.dorderio.app.utilities.importEnabled
import org.json.JSONObject

object CanEditProject : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = (editingEnabled || (p1.isLocked && importEnabled)) && p1.isAvailable
}
