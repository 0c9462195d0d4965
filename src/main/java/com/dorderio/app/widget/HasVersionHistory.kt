/*
 * Reports whether the editor feature page.history is enabled; the project and the other arguments
 * do not change the result.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.editor.isEditorFeatureEnabled
import org.json.JSONObject

object HasVersionHistory : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = isEditorFeatureEnabled("page.history")
}
