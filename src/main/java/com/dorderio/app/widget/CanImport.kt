/*
 * Import is offered only for PDF projects, and only while the global importEnabled flag is set.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.importEnabled
import org.json.JSONObject

object CanImport : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = importEnabled && p1.isPdf
}
