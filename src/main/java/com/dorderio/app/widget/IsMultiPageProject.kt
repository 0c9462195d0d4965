/*
 * True for PDF projects with more than one page; a one-page PDF or any non-PDF gives false.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

object IsMultiPageProject : (Project, JSONObject?, Boolean) -> Boolean {
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) = p1.isPdf && p1.pageCount > 1
}
