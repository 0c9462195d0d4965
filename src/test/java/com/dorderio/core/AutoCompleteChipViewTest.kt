/*
 * Exercises the tag-entry view. Its attributes set the field's hint and the view's background,
 * each Done action turns the typed text into a chip, and a chip's close icon removes it. The tag
 * set must also survive saving and restoring view state. Tags are read back through the items
 * property, while the chip group shows them as chips after a first child that is not a tag chip.
 */
package com.dorderio.core

import android.graphics.drawable.BitmapDrawable
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.dorderio.app.AppTest
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.view.AutoCompleteChipView
import com.dorderio.logos.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AutoCompleteChipViewTest : AppTest() {
    @Test
    fun doneAddsEachNewTagAsAChipThatItsCloseIconRemoves() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        // The chipHint and chipBackground attributes should reach the field's hint and the view's
        // background, which are checked below.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.chipHint, "Tags").addAttribute(R.attr.chipBackground, "@drawable/ic_app_logo").build()
        val view = AutoCompleteChipView(activity, attrs).also { activity.contentContainer()!!.addView(it) }
        val field = view.findViewById<EditText>(R.id.etAutoComplete)
        assertEquals("Tags", field.hint.toString())
        assertTrue(view.background is BitmapDrawable)
        // Each call mimics the keyboard: set the text, then fire the Done action that commits it.
        fun type(text: String) {
            field.setText(text)
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        }

        type("Kotlin")
        // This differs from an existing tag only in case and surrounding spaces, so it is not
        // added again.
        type(" kotlin ")
        type("Java")
        assertEquals(setOf("Kotlin", "Java"), view.items)
        // The field is emptied after each commit.
        assertEquals("", field.text.toString())
        val chips = view.findViewById<ChipGroup>(R.id.chipGroup)
        // Index 0 of the group is skipped because it is not a tag chip. The chips appear sorted,
        // Java before Kotlin.
        assertEquals(listOf("Java", "Kotlin"), (1 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })

        (chips.getChildAt(1) as Chip).performCloseIconClick()
        assertEquals(setOf("Kotlin"), view.items)

        val state = SparseArray<Parcelable>()
        // Hierarchy state is saved only for views with an id. The restored view takes the same id
        // so restoreHierarchyState can match it.
        view.id = View.generateViewId()
        view.saveHierarchyState(state)
        val restored = AutoCompleteChipView(activity).apply { id = view.id }.also { activity.contentContainer()!!.addView(it) }
        restored.restoreHierarchyState(state)
        // Waited for rather than asserted at once, because the items may be applied after
        // restoreHierarchyState returns.
        waitFor { restored.items == setOf("Kotlin") }

        // Out of edit mode, detached and attached again, the view still takes tags, with no close icons
        view.setEditMode(false)
        activity.contentContainer()!!.run { removeView(view); addView(view) }
        view.setItems(setOf("Rust"))
        // Only one chip follows the first child, so setItems replaces the tags instead of adding
        // to them. Out of edit mode, its close icon is hidden.
        assertEquals(listOf("Rust" to false), (1 until chips.childCount).map { (chips.getChildAt(it) as Chip).run { text.toString() to isCloseIconVisible } })
    }
}
