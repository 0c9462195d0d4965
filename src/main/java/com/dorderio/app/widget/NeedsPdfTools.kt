/*
 * False only for a PDF project while requiresPdfConversion is set, otherwise true; it is the
 * inverse of HasPdfTools.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.requiresPdfConversion
import org.json.JSONObject

object NeedsPdfTools : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = !p1.isPdf || !requiresPdfConversion
}
