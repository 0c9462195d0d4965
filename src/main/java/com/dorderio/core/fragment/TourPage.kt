/*
 * Picks a tour page's layout resource from the page's name and position, and shifts a chosen view
 * by the system window insets. Both layoutId and fallbackLayoutId go through resolveLayoutId,
 * which looks up the name that buildLayoutName produces. Subclasses override the open flags to
 * control the layout choice and how insets are applied.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.ViewGroup
import com.dorderio.core.R
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.resourceIdOf
import com.dorderio.core.util.logException
import com.dorderio.core.util.normalize
import com.dorderio.core.util.setPaddingTop

abstract class TourPage : ScreenFragment() {
    abstract override val name: String
    open val pageId get() = (position() + 1).toString()

    override val layoutId
        get() = resolveLayoutId(alwaysUseFallbackLayout)

    /**
     * If no fallback layout has the built name, this uses the generic fragment_fallback layout
     * instead of returning 0.
     */
    override val fallbackLayoutId get() = resolveLayoutId(true).let { if (it == 0) R.layout.fragment_fallback else it }

    open val alwaysUseFallbackLayout get() = false
    open val addStatusBarPadding get() = false
    open val addNavigationBarMargin get() = true
    open val addNavigationBarHeight get() = true
    open val viewSubjectToPadding get() = requireView()

    override fun onCreateView(savedInstanceState: Bundle?) {
        val toPadding = viewSubjectToPadding
        // The paddings are read once, before the listener exists, so each inset pass adds to the
        // original values instead of piling onto earlier insets.
        val initialTopPadding = toPadding.paddingTop
        val initialBottomPadding = toPadding.paddingBottom
        val initialLeftPadding = toPadding.paddingLeft
        val initialRightPadding = toPadding.paddingRight

        toPadding.setOnApplyWindowInsets { wi ->
            if (addStatusBarPadding) {
                val params = layoutParams as? ViewGroup.MarginLayoutParams
                if (params != null)
                    params.topMargin = wi.systemWindowInsetTop
                else
                    viewSubjectToPadding.setPaddingTop(initialTopPadding + wi.systemWindowInsetTop)
            }

            // Margins are set only when the flag is on and the params support margins. Otherwise
            // padding is set on the left, right and bottom, and the current top padding is kept so
            // the status bar padding set above stays.
            val params = if (addNavigationBarMargin) layoutParams as? ViewGroup.MarginLayoutParams else null
            if (params != null) {
                params.apply {
                    if (addNavigationBarHeight)
                        bottomMargin = wi.systemWindowInsetBottom
                    leftMargin = wi.systemWindowInsetLeft
                    rightMargin = wi.systemWindowInsetRight
                }
                requestLayout()
            } else setPadding(initialLeftPadding + wi.systemWindowInsetLeft, paddingTop,
                    initialRightPadding + wi.systemWindowInsetRight, initialBottomPadding + if (addNavigationBarHeight) wi.systemWindowInsetBottom else 0)
        }
    }

    /**
     * Returns 0 when no layout has that name, and only a non-fallback lookup logs it.
     */
    fun resolveLayoutId(fallback: Boolean) = buildLayoutName(fallback).let {
        val layoutId = it.resourceIdOf("layout")

        if (!fallback && layoutId == 0)
            logException(Exception("Invalid tour page layout: $it"))
        layoutId
    }

    /**
     * For a name that normalizes to "sign in" at position 0, this gives fragment_tour_sign_in_1,
     * or fragment_tour_fallback_sign_in_1 when fallback is true.
     */
    fun buildLayoutName(fallback: Boolean) = "fragment_tour_${if (fallback) "fallback_" else ""}${name.normalize().replace(' ', '_')}_$pageId"
}
