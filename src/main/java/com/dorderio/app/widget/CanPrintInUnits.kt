package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.allowsFunction
import com.dorderio.app.utilities.allowsPrintOrders
import com.dorderio.app.utilities.printingEnabled
import org.json.JSONObject

/** Printing also needs a unit other than px, taken from the pages or else from the project's format. */
object CanPrintInUnits : (Project, JSONObject?, Boolean) -> Boolean {
    /**
     * This is the counterpart of CanPrintFile and is false when printable is true and saasRestrictions allow
     * print orders. All pages in "px" with no format gives false.
     */
    override fun invoke(project: Project, saasRestrictions: JSONObject?, forPrint: Boolean) =
            printingEnabled && saasRestrictions.allowsFunction("function_print_file") && project.isAvailable && (project.printable != true || !saasRestrictions.allowsPrintOrders) &&
                    (project.pages.any { it.unit != "px" } || project.format?.unit?.let { it != "px" } == true)
}
