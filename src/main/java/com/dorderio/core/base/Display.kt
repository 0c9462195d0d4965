package com.dorderio.core.base

import android.view.View
import android.view.WindowInsets
import kotlin.math.roundToInt

/**
 * Density-independent pixels to pixels at the app's display density.
 */
fun dpToPx(dp: Float): Float = dp * appContext.resources.displayMetrics.density

fun Int.dpToPx(): Int = dpToPx(toFloat()).roundToInt()

/**
 * Runs the block with each window insets the view receives, and asks for them at once.
 */
fun View.setOnApplyWindowInsets(onInsets: View.(WindowInsets) -> Unit) {
    setOnApplyWindowInsetsListener { v, insets ->
        v.onInsets(insets)
        insets
    }
    requestApplyInsets()
}
