/*
 * Checks that toastText on a laid-out anchor view shows its message as a toast and returns true,
 * while blank text returns false.
 */
package com.dorderio.core

import android.view.View
import android.widget.FrameLayout
import com.dorderio.app.AppTest
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.toastText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ToastTextTest : AppTest() {
    @Test
    fun toastByAnAnchorShowsItsMessage() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        val anchor = View(activity).also { activity.contentContainer()!!.addView(it, FrameLayout.LayoutParams(300, 200)) }
        // Waits for layout so the anchor has its full size before the toast is shown by it.
        waitFor { anchor.height == 200 }

        assertTrue(anchor.toastText("Saved"))
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        // Whitespace-only text counts as blank and yields false.
        assertFalse(anchor.toastText("  "))
    }
}
