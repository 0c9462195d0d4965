/*
 * Gates printing a file: the global printingEnabled flag, the print-file function in the JSON
 * object, an available project, printable being exactly true and allowsPrintOrders must all hold.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.allowsFunction
import com.dorderio.app.utilities.allowsPrintOrders
import com.dorderio.app.utilities.printingEnabled
import org.json.JSONObject

object CanPrintFile : (Project, JSONObject?, Boolean) -> Boolean {
    /**
     * printable is nullable, and the == true test makes null count as not printable.
     */
    override fun invoke(project: Project, saasRestrictions: JSONObject?, forPrint: Boolean) =
            printingEnabled && saasRestrictions.allowsFunction("function_print_file") && project.isAvailable && project.printable == true && saasRestrictions.allowsPrintOrders
}
