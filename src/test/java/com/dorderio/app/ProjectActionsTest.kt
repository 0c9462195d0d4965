/*
 * Checks which widget actions a project allows and which pages three page filters keep. The
 * actions are checked under the default config, then with optional restriction JSON, then with a
 * narrowed backend config. Two projects are built from JSON: a print-size design owned by the
 * user, and another user's locked PDF. allowed() runs each of them through every action's
 * condition. Because allowed() filters Action.entries, each expected list follows the enum's
 * declaration order. The config change in the first test comes after the default assertions,
 * because every later assertion in that test depends on it.
 */
package com.dorderio.app

import com.dorderio.app.model.Project
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.Action.DOWNLOAD
import com.dorderio.app.widget.Action.EDIT
import com.dorderio.app.widget.Action.EDIT_PROJECT
import com.dorderio.app.widget.Action.EXPORT
import com.dorderio.app.widget.Action.IMPORT
import com.dorderio.app.widget.Action.ORDER_PRINT
import com.dorderio.app.widget.Action.PDF_TOOLS
import com.dorderio.app.widget.Action.PRINT_IN_UNITS
import com.dorderio.app.widget.Action.RESIZE_PAGE
import com.dorderio.app.widget.Action.SHARE_FILE
import com.dorderio.app.widget.Action.SHARE_FILE_WITHOUT_PRO
import com.dorderio.app.widget.Action.SHARE_PROJECT
import com.dorderio.app.widget.Action.VERSION_HISTORY
import com.dorderio.app.widget.AllowPage22
import com.dorderio.app.widget.DenyPage2
import com.dorderio.app.widget.PageCanBeUsed
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectActionsTest : AppTest() {
    /**
     * Builds a page's JSON whose elements are plain strings; with no elements given, as for page 3
     * of the pdf, the array is empty.
     */
    private fun page(key: String, unit: String, hidden: Boolean, vararg elements: String) =
        JSONObject().put("key", key).put("unit", unit).put("hidden", hidden).put("elements", JSONArray(elements.toList()))

    /**
     * An owned design in print size that can be ordered as a print.
     */
    private val design get() = Project(JSONObject("""{"id": "d1", "owner_id": "u1", "available": true, "printable": true,
        "format": {"id": "a4", "width": 210, "height": 297, "unit": "mm"},
        "pages": [{"key": "1", "unit": "mm", "elements": [{"type": "text"}]}]}"""))

    /**
     * A locked, read-only PDF of another user's, that does not say whether it is printable.
     */
    private val pdf get() = Project(JSONObject().put("id", "p1").put("owner_id", "u2").put("available", true).put("type", "pdf")
        .put("locked", true).put("read_only", true)
        .put("pages", JSONArray().put(page("1", "mm", false, "text")).put(page("2", "mm", true, "image")).put(page("3", "px", false))))

    /**
     * The third argument is always false here, and restrictions default to null, so a call without
     * them checks the project with no restriction JSON at all.
     */
    private fun allowed(project: Project, restrictions: JSONObject? = null) = Action.entries.filter { it.condition(project, restrictions, false) }

    @Test
    fun eachActionAnswersAsItsConditionSays() {
        signIn(user("u1", "free"))
        // Signed in as u1, the design's owner, nine actions pass, with ORDER_PRINT among them and
        // PRINT_IN_UNITS not.
        assertEquals(listOf(DOWNLOAD, ORDER_PRINT, SHARE_FILE, SHARE_FILE_WITHOUT_PRO, SHARE_PROJECT, EDIT, EDIT_PROJECT, RESIZE_PAGE, VERSION_HISTORY), allowed(design))
        assertEquals(listOf(PRINT_IN_UNITS, SHARE_FILE, EXPORT, IMPORT, EDIT, EDIT_PROJECT, VERSION_HISTORY, PDF_TOOLS),
            allowed(pdf, JSONObject().put("function_download_file", false)))

        // Where print orders are not allowed, the design is printed in its units instead, and
        // downloading it for print is not offered.
        val noPrintOrders = JSONObject().put("function_order_print", false)
        // Compared with the unrestricted list, only ORDER_PRINT is swapped for PRINT_IN_UNITS, and
        // DOWNLOAD stays while the third argument is false.
        assertEquals(listOf(DOWNLOAD, PRINT_IN_UNITS, SHARE_FILE, SHARE_FILE_WITHOUT_PRO, SHARE_PROJECT, EDIT, EDIT_PROJECT, RESIZE_PAGE, VERSION_HISTORY),
            allowed(design, noPrintOrders))
        // With true as the third argument, DOWNLOAD depends on the restrictions: it holds with
        // none and fails under noPrintOrders.
        assertTrue(DOWNLOAD.condition(design, null, true))
        assertFalse(DOWNLOAD.condition(design, noPrintOrders, true))

        // Without the features and the editor's, only what needs none of them stays; a locked project
        // is still edited while import is on.
        backend.config.put("features", JSONObject().put("import", true)).put("editor", JSONObject())
        // The edited backend.config takes effect only through this fetch, so the put comes first;
        // every later allowed() call in this test sees the narrowed config.
        fetchConfig()
        // Of the design's nine earlier actions, four are left.
        assertEquals(listOf(DOWNLOAD, SHARE_FILE_WITHOUT_PRO, SHARE_PROJECT, EDIT), allowed(design))
        // SHARE_FILE_WITHOUT_PRO, absent from the pdf's earlier list, now appears alongside
        // IMPORT, EDIT and EDIT_PROJECT.
        assertEquals(listOf(SHARE_FILE_WITHOUT_PRO, IMPORT, EDIT, EDIT_PROJECT), allowed(pdf, JSONObject().put("function_download_file", false)))
    }

    @Test
    fun thePageFiltersPickPagesAsWritten() {
        // pdf is a getter that builds a new project on each read, so it is read once here and all
        // three filters see the same pages: page 1 in mm, page 2 in mm but hidden, and page 3 in
        // px with no elements.
        val pages = pdf.pages
        assertEquals(listOf("1"), pages.filter(PageCanBeUsed).map { it.key() })
        // AllowPage22 keeps all three pages, while DenyPage2 keeps none.
        assertEquals(listOf("1", "2", "3"), pages.filter(AllowPage22).map { it.key() })
        assertEquals(emptyList<String>(), pages.filter(DenyPage2).map { it.key() })
    }
}
