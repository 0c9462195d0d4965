package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.editor.isEditorFeatureEnabled
import com.dorderio.app.utilities.isRestrictedUser
import org.json.JSONObject

/** Checks whether the user is allowed to change page formats */
object CanResizePage : (Project, JSONObject?, Boolean) -> Boolean {
    /**
     * All three must hold: the user is not restricted, the "page.resize" editor feature is on, and
     * the project is not read-only.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
            !isRestrictedUser && isEditorFeatureEnabled("page.resize") && !p1.isReadOnly
}
