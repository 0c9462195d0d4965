package com.dorderio.core.base

import android.view.View
import android.view.WindowInsets
import androidx.annotation.DimenRes
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt

/**
 * Density-independent pixels to pixels at the app's display density.
 */
fun dpToPx(dp: Float): Float = dp * appContext.resources.displayMetrics.density

fun Int.dpToPx(): Int = dpToPx(toFloat()).roundToInt()

@JvmName("dpIntToPx")
fun dpToPx(dp: Int): Int = dp.dpToPx()

/**
 * The dimension resource in whole pixels.
 */
fun Fragment.dimenPx(@DimenRes res: Int): Int = resources.getDimensionPixelSize(res)

/**
 * Whether the app lays out right to left, as for Arabic or Hebrew.
 */
val rtl: Boolean get() = appContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * The height of the system bars below the fragment's view (the navigation bar), 0 before it is attached.
 */
fun Fragment.bottomInset(): Int = view?.rootWindowInsets?.systemWindowInsetBottom ?: 0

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

/**
 * Pads the view's top by the status bar, on top of its own padding.
 */
fun View.fitsStatusBar() {
    val top = paddingTop
    setOnApplyWindowInsets { setPadding(paddingLeft, top + it.systemWindowInsetTop, paddingRight, paddingBottom) }
}

/**
 * Pads the view's bottom by the navigation bar, on top of its own padding.
 */
fun View.fitsNavigationBar() {
    val bottom = paddingBottom
    setOnApplyWindowInsets { setPadding(paddingLeft, paddingTop, paddingRight, bottom + it.systemWindowInsetBottom) }
}

/**
 * Lays the view out under the status and navigation bars (true), or within them again (false).
 */
@Suppress("DEPRECATION")
fun View.setFullScreenLayout(fullScreen: Boolean) {
    systemUiVisibility = if (fullScreen)
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    else 0
}
