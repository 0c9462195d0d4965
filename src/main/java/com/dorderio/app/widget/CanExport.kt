/*
 * True only for PDF projects while the global pdfExportEnabled flag is on.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.pdfExportEnabled
import org.json.JSONObject

object CanExport : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = p1.isPdf && pdfExportEnabled
}
