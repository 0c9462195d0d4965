/*
 * Drives the editor's top and bottom bars through a ComposeHost and checks which actions they
 * show, where they lay them out and which gestures they report. Each bar reports every laid-out
 * action's bounds through its placement callback, and the tests store those bounds in a map.
 * Clicks are then aimed at a given action by finding the clickable semantics node whose bounds
 * equal the stored rectangle, not by list index.
 */
package com.dorderio.app.ui.compose

import android.graphics.Rect
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import com.dorderio.app.ui.compose.editor.EditorBottomBar
import com.dorderio.app.ui.compose.editor.EditorBottomBarAction
import com.dorderio.app.ui.compose.editor.EditorTopBar
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType.DONE
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType.LAYERS
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType.REDO
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType.SHARE
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType.UNDO
import com.dorderio.app.ui.compose.editor.editorTopBarItems
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.base.colorIconInactive
import com.dorderio.core.view.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import state.EditorBottomBarState
import state.EditorTopBarState

class EditorBarsTest : ComposeHost() {
    /**
     * Matches a node to a reported rectangle by truncating each float edge to Int and comparing
     * all four edges. Bounds that differ only in their fractional part still match.
     */
    private fun SemanticsNode.at(rect: Rect) = boundsInRoot.let {
        it.left.toInt() == rect.left && it.top.toInt() == rect.top && it.right.toInt() == rect.right && it.bottom.toInt() == rect.bottom
    }

    @Test
    fun topBarShowsItsGroupsAndReportsTapsLongPressesAndPlaces() {
        val clicked = mutableListOf<EditorTopBarActionType>()
        val longClicked = mutableListOf<EditorTopBarActionType>()
        val placed = mutableMapOf<EditorTopBarActionType, Rect>()
        // The items built from null start with undo disabled, as the first assertion confirms.
        val items = editorTopBarItems(null)
        show {
            // The flag true lays the bar out on one row; false, used below, gives one column. The
            // lambdas are, in order, the long-press, tap and placement callbacks.
            EditorTopBar(EditorTopBarState(true, items), { longClicked += it.type }, { clicked += it }, { type, rect -> placed[type] = rect })
        }
        // Undo and redo start disabled: spacers that report no place and take no taps
        assertFalse(items.first { it.type == UNDO }.enabled)
        // Sorted by ordinal so the comparison does not depend on the order in which the placement
        // callbacks fired.
        assertEquals(EditorTopBarActionType.entries - UNDO - REDO, placed.keys.sortedBy { it.ordinal })
        // The enum has ten entries. Ten minus undo and redo gives the eight placed actions, and
        // each has one image and one clickable node.
        assertEquals(8, views(ImageView::class.java).size)
        assertEquals(8, clickables().size)
        // Start group left of the end group, all on one row
        assertTrue(placed.getValue(LAYERS).right <= placed.getValue(SHARE).left)
        // A single distinct top across all rectangles means every action sits on the same row.
        assertEquals(1, placed.values.map { it.top }.distinct().size)

        // Taps go to share and done and the long press goes to layers. The two lists then show
        // that each callback received only its own kind of gesture.
        clickables().first { it.at(placed.getValue(SHARE)) }.click()
        clickables().first { it.at(placed.getValue(DONE)) }.click()
        clickables().first { it.at(placed.getValue(LAYERS)) }.longClick()
        assertEquals(listOf(SHARE, DONE), clicked)
        assertEquals(listOf(LAYERS), longClicked)

        // Landscape: one column; undo enabled now shows and takes taps
        placed.clear()
        show {
            // Only the tap and placement callbacks are given here; the long-press callback keeps
            // its default.
            EditorTopBar(
                EditorTopBarState(false, items.map { if (it.type == UNDO) it.copy(enabled = true) else it }),
                onClick = { clicked += it },
                onPositioned = { type, rect -> placed[type] = rect }
            )
        }
        // Nine: the ten action types minus redo, which stays disabled. Undo is now enabled and
        // reports a place.
        assertEquals(9, placed.size)
        // A single distinct left edge means the actions are stacked in one column.
        assertEquals(1, placed.values.map { it.left }.distinct().size)
        clickables().first { it.at(placed.getValue(UNDO)) }.click()
        assertEquals(UNDO, clicked.last())
    }

    @Test
    fun bottomBarShowsPermittedActionsWithLabelsAndPageCount() {
        val clicked = mutableListOf<EditorBottomBarAction>()
        val placed = mutableMapOf<EditorBottomBarAction, Rect>()
        // Media is not permitted, so the bar must leave it out; the other three are permitted.
        val permissions = mapOf(
            EditorBottomBarAction.TEXT to true,
            EditorBottomBarAction.MEDIA to false,
            EditorBottomBarAction.ELEMENTS to true,
            EditorBottomBarAction.PAGES to true
        )
        show {
            EditorBottomBar(
                EditorBottomBarState(selected = EditorBottomBarAction.PAGES, permissions = permissions, pagesAmount = 3),
                { clicked += it },
                { action, rect -> placed[action] = rect }
            )
        }
        // Media is missing from the placed actions, so an action that is not permitted is not laid
        // out at all.
        assertEquals(listOf(EditorBottomBarAction.TEXT, EditorBottomBarAction.ELEMENTS, EditorBottomBarAction.PAGES), placed.keys.sortedBy { it.ordinal })
        val texts = views(TextView::class.java).associateBy { it.text.toString() }
        // "Shapes & icons" has 14 characters: the short label takes its place
        assertEquals(setOf("Text", "Icons", "Pages", "3"), texts.keys)
        // Pages is the selected action, so both its label and its page count take the active icon
        // color. An unselected label takes the inactive color.
        assertEquals(activity.colorIconActive, texts.getValue("Pages").currentTextColor)
        assertEquals(activity.colorIconActive, texts.getValue("3").currentTextColor)
        assertEquals(activity.colorIconInactive, texts.getValue("Text").currentTextColor)
        // Three icons for the three permitted actions; the page count is text, not an image.
        assertEquals(3, views(ImageView::class.java).size)

        clickables().first { it.at(placed.getValue(EditorBottomBarAction.ELEMENTS)) }.click()
        clickables().first { it.at(placed.getValue(EditorBottomBarAction.TEXT)) }.click()
        assertEquals(listOf(EditorBottomBarAction.ELEMENTS, EditorBottomBarAction.TEXT), clicked)
    }
}
