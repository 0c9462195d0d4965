package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.allowsFunction
import org.json.JSONObject

object CanDownloadFile : (Project, JSONObject?, Boolean) -> Boolean {
    /**
     * When forPrint is set, ORDER_PRINT's condition must also pass for the same arguments.
     */
    override fun invoke(project: Project, saasRestrictions: JSONObject?, forPrint: Boolean) =
            project.isAvailable && saasRestrictions.allowsFunction("function_download_file") && (!forPrint || Action.ORDER_PRINT.condition(project, saasRestrictions, forPrint))
}
