/*
 * Allows sharing when the project is not a PDF or PDF export is off, and the JSON object allows
 * function_share_file.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.allowsFunction
import com.dorderio.app.utilities.pdfExportEnabled
import org.json.JSONObject

object CanShareFileWithoutPro : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
            (!p1.isPdf || !pdfExportEnabled) && p2.allowsFunction("function_share_file")
}
