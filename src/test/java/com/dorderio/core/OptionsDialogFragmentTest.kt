/*
 * Shows a titled options dialog fragment on a container activity and checks its bottom sheet,
 * title, rows, icon tint and taps. TitledOptions supplies three fixed rows and records the
 * positions passed to bindView. A title of 0 is used to check that the title view hides.
 */
package com.dorderio.core

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.AppTest
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.logos.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class TitledOptions : OptionsDialogFragment<Option>() {
    /**
     * Set before show; with 0 the title view is hidden, as the last assertion checks.
     */
    var title = 0
    val tapped = mutableListOf<Int>()

    override val titleTextRes: Int get() = title

    override fun loadItems() = listOf(R.string.code, R.string.password, R.string.close).map { Option(it, "") }

    /**
     * Records each position it is called with; a click on row 1 leaves exactly [1] here.
     */
    override fun bindView(v: View, position: Int) {
        tapped += position
    }
}

class OptionsDialogFragmentTest : AppTest() {
    /**
     * Built once per test instance on first use, so both dialogs in a test share one activity.
     */
    private val activity by lazy { Robolectric.buildActivity(ContainerActivity::class.java).setup().get() }

    private fun show(title: Int) = TitledOptions().also {
        it.title = title
        it.show(activity.supportFragmentManager, "options")
        // Showing the fragment completes later, so this waits until the fragment's view exists.
        waitFor { it.view != null }
    }

    @Test
    fun sheetListsTheOptionsUnderItsTitleWithActiveIcons() {
        val options = show(R.string.code)
        assertTrue(options.dialog is BottomSheetDialog)
        assertEquals("Code", options.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        val list = options.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 3 }
        val row = list.getChildAt(1)
        assertEquals("Password", row.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Each row icon is tinted with the active icon color in SRC_ATOP mode.
        assertEquals(PorterDuffColorFilter(activity.colorIconActive, PorterDuff.Mode.SRC_ATOP), row.findViewById<ImageView>(R.id.ivIcon).colorFilter)

        row.performClick()
        assertEquals(listOf(1), options.tapped)

        // A second dialog with title 0 hides its title view.
        assertEquals(View.GONE, show(0).requireView().findViewById<TextView>(R.id.tvTitle).visibility)
    }
}
