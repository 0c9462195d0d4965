/*
 * Checks that onLaidOut runs its block once, after the view's first layout, and not again on later
 * layouts.
 */
package com.dorderio.core

import android.view.View
import android.widget.FrameLayout
import com.dorderio.app.AppTest
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.onLaidOut
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LayoutChangesTest : AppTest() {
    @Test
    fun onLaidOutWaitsOnceForTheViewsFirstSize() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        val view = View(activity).also { activity.contentContainer()!!.addView(it, FrameLayout.LayoutParams(100, 100)) }
        var runs = 0
        // Registered before any layout pass, so the block cannot have run yet.
        view.onLaidOut { runs++ }
        assertEquals(0, runs)

        waitFor { runs == 1 }
        // A second layout must not run the block again.
        view.requestLayout()
        waitFor { !view.isLayoutRequested }
        assertEquals(1, runs)
    }
}
