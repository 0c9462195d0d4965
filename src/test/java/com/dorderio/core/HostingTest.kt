/*
 * Starts the container activity with a screen fragment named in its intent and checks the options
 * list that screen shows. CountingOptions builds its rows from the count argument and records
 * loads, taps and long presses. This lets the tests check that the list follows the arguments,
 * that refresh reloads it, and that a row dropped by a reload no longer forwards taps.
 */
package com.dorderio.core

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.AppTest
import com.dorderio.app.DialogScreen
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.fragment.OptionItem
import com.dorderio.core.fragment.OptionsScreenFragment
import com.dorderio.logos.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * A minimal option item: the title resource and description come from the constructor, and the
 * icon is fixed.
 */
class Option(override val titleRes: Int, override val contentDescription: CharSequence) : OptionItem {
    override val iconRes: Int get() = R.drawable.ic_app_logo
}

/**
 * Options from the arguments, counted on each load; taps are recorded.
 */
class CountingOptions : OptionsScreenFragment<Option>() {
    /**
     * Incremented by each loadItems call; the first display makes it 1, so one refresh makes it 2.
     */
    var loads = 0
    val clicked = mutableListOf<Int>()
    val longClicked = mutableListOf<Int>()

    override fun hasRefreshButton() = true

    override fun loadItems(): List<Option> {
        loads++
        return listOf(R.string.code, R.string.password, R.string.close).take(requireArguments().getInt("count"))
            .map { Option(it, getString(it)) }
    }

    override fun onItemClick(v: View, position: Int) {
        clicked += position
    }

    override fun onItemLongClick(v: View, position: Int) {
        longClicked += position
    }
}

class HostingTest : AppTest() {
    /**
     * The count extra reaches the screen's arguments, where loadItems reads it.
     */
    private fun open(fragment: Class<*>, count: Int = 3) = Robolectric.buildActivity(
        ContainerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra(ContainerActivity.EXTRA_SCREEN_FRAGMENT, fragment.name).putExtra("count", count)
    ).setup().get()

    @Test
    fun containerShowsTheScreenOfItsIntentWithItsOptions() {
        val activity = open(CountingOptions::class.java)
        val screen = activity.supportFragmentManager.findFragmentById(R.id.contentContainer) as CountingOptions
        val list = screen.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Rows exist only after the list lays out, so the test waits for all three.
        waitFor { list.childCount == 3 }
        assertEquals(listOf("Code", "Password", "Close"), (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() })
        // The content description given to each option is set on its row.
        assertEquals("Password", list.getChildAt(1).contentDescription)

        list.getChildAt(2).performClick()
        assertEquals(listOf(2), screen.clicked)

        // This button exists because hasRefreshButton returns true; pressing it calls loadItems a
        // second time.
        screen.requireView().findViewById<View>(R.id.bRefresh).performClick()
        assertEquals(2, screen.loads)
    }

    @Test
    fun dialogScreenOfTypeSheetShowsAsBottomSheet() {
        val activity = open(CountingOptions::class.java)
        // The transfer-project screen is shown as a sheet, so it opens a bottom sheet dialog.
        activity.show(DialogScreen.TRANSFER_PROJECT)
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)
    }

    @Test
    fun rowsTakeLongPressesAndAStaleRowTakesNoTap() {
        val activity = open(CountingOptions::class.java)
        val screen = activity.supportFragmentManager.findFragmentById(R.id.contentContainer) as CountingOptions
        val list = screen.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == 3 }
        val third = list.getChildAt(2)
        // performLongClick returns true, so the long press was consumed.
        assertTrue(third.performLongClick())
        assertEquals(listOf(2), screen.longClicked)

        // Lowering the count to two drops the third row on the refresh that follows.
        screen.requireArguments().putInt("count", 2)
        screen.refresh()
        // The third row is tapped after the reload. Its position no longer exists, so no tap is
        // recorded.
        third.performClick()
        assertEquals(emptyList<Int>(), screen.clicked)
    }
}
