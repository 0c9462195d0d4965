package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

/**
 * What can be done with a project, each with the condition under which it is offered. A condition
 * is given the project, the restrictions of the user's company (null where there are none) and
 * whether the project is wanted for print.
 */
enum class Action(val condition: (Project, JSONObject?, Boolean) -> Boolean) {
    DOWNLOAD(CanDownloadFile),
    ORDER_PRINT(CanPrintFile),
    PRINT_IN_UNITS(CanPrintInUnits),
    SHARE_FILE(CanShareFile),
    SHARE_FILE_WITHOUT_PRO(CanShareFileWithoutPro),
    SHARE_PROJECT(CanShareProject),
    EXPORT(CanExport),
    IMPORT(CanImport),
    EDIT(CanEdit),
    EDIT_PROJECT(CanEditProject),
    RESIZE_PAGE(CanResizePage),
    VERSION_HISTORY(HasVersionHistory),
    PDF_TOOLS(HasPdfTools)
}
