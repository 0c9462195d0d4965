package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.allowsFunction
import org.json.JSONObject

object CanDownloadFile : (Project, JSONObject?, Boolean) -> Boolean {
    /**
     * When p3 is set, ORDER_PRINT's condition must also pass for the same arguments.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
            p1.isAvailable && p2.allowsFunction("function_download_file") && (!p3 || Action.ORDER_PRINT.condition(p1, p2, p3))
}
