package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.allowsFunction
import com.dorderio.app.utilities.sharingEnabled
import org.json.JSONObject

object CanShareFile : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(project: Project, saasRestrictions: JSONObject?, forPrint: Boolean): Boolean {
        // saasRestrictions goes to allowsFunction as is, even when null, and the global sharingEnabled flag must
        // also hold.
        val canPerform = saasRestrictions.allowsFunction("function_share_file")

        return canPerform && sharingEnabled
    }
}
