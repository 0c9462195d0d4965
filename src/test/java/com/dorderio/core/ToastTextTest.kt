package com.dorderio.core

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.dorderio.app.AppTest
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.toastText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ToastTextTest : AppTest() {
    @Test
    fun toastStandsCentredBelowAnAnchorInTheUpperHalf() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        val anchor = View(activity).also { activity.contentContainer()!!.addView(it, FrameLayout.LayoutParams(300, 200)) }
        waitFor { anchor.height == 200 }
        val location = IntArray(2).also { anchor.getLocationInWindow(it) }
        val frame = Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }

        anchor.toastText("Saved")
        val toast = ShadowToast.getLatestToast()
        val toastView = toast.view!!
        assertEquals(Gravity.TOP or Gravity.LEFT, toast.gravity)
        assertEquals(location[0] - frame.left + (300 - toastView.measuredWidth) / 2, toast.xOffset)
        assertEquals(location[1] - frame.top + 200 + toastView.measuredHeight / 2, toast.yOffset)

        assertFalse(anchor.toastText("  "))
    }
}
