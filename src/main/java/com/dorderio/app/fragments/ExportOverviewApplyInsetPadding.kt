/*
 * Grows a view's padding on one horizontal edge from its window insets, through one shared
 * stateless instance.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.dorderio.core.base.rtl
import com.dorderio.core.util.increaseLeftPadding
import com.dorderio.core.util.increaseRightPadding
import kotlin.jvm.internal.Lambda

internal class ExportOverviewApplyInsetPadding : Lambda<Unit>(2), Function2<View, WindowInsetsCompat, Unit> {
    companion object {
        val instance = ExportOverviewApplyInsetPadding()
    }

    override fun invoke(
        p1: View,
        p2: WindowInsetsCompat
    ) {
        // Under rtl, the right padding grows by the right inset plus the current left padding;
        // otherwise the left grows by the left inset plus the current right padding.
        if (rtl) {
            val paddingLeft = p1.paddingLeft
            p1.increaseRightPadding(p2.systemWindowInsetRight + paddingLeft)
        } else {
            val paddingRight = p1.paddingRight
            p1.increaseLeftPadding(p2.systemWindowInsetLeft + paddingRight)
        }
    }
}
