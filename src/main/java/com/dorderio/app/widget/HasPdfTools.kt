/*
 * True only for a PDF project when requiresPdfConversion is set, the exact negation of
 * NeedsPdfTools for the same project.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.requiresPdfConversion
import org.json.JSONObject

object HasPdfTools : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = p1.isPdf && requiresPdfConversion
}
