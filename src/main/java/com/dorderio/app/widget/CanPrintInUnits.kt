package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.allowsFunction
import com.dorderio.app.utilities.allowsPrintOrders
import com.dorderio.app.utilities.printingEnabled
import org.json.JSONObject

/** Printing also needs a unit other than px, taken from the pages or else from the project's format. */
object CanPrintInUnits : (Project, JSONObject?, Boolean) -> Boolean {
    /**
     * This is the counterpart of CanPrintFile and is false when printable is true and p2 allows
     * print orders. All pages in "px" with no format gives false.
     */
    override fun invoke(p1: Project, p2: JSONObject?, p3: Boolean) =
            printingEnabled && p2.allowsFunction("function_print_file") && p1.isAvailable && (p1.printable != true || !p2.allowsPrintOrders) &&
                    (p1.pages.any { it.unit != "px" } || p1.format?.unit?.let { it != "px" } == true)
}
