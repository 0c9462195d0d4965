/*
 * True for shareable projects unless the project is a PDF while PDF export is enabled, the same
 * first test as CanShareFileWithoutPro.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.pdfExportEnabled
import org.json.JSONObject

object CanUseProjectFeature : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = (!p1.isPdf || !pdfExportEnabled) && p1.isShareable
}
