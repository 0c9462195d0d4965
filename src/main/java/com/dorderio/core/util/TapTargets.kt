package com.dorderio.core.util

import android.graphics.Rect
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.core.base.sharedPrefs
import showcase.ShowcaseTarget

/*
 * Tap-target guides: each step is shown once (its showcase id, a preference-key string, marks it
 * shown) as a callout with its title and description; the user taps it to go on, or dismisses it.
 */

/**
 * How the user left a tap target.
 */
enum class TapTargetAction { CLICK, DISMISSED, LONG_CLICK }

/**
 * True while the step with this showcase id has not been shown.
 */
fun Fragment.shouldShowTapTarget(@StringRes showCaseId: Int): Boolean = !sharedPrefs().getBoolean(getString(showCaseId), false)

/**
 * The target over this view's area on the screen.
 */
fun View.tapTarget(title: String, description: String): ShowcaseTarget {
    val location = IntArray(2).also(::getLocationInWindow)
    return ShowcaseTarget(Rect(location[0], location[1], location[0] + width, location[1] + height), title, description)
}

/**
 * Shows the step unless it was shown before, marks it shown, and tells onAction how the user left
 * it.
 */
fun Fragment.showTapTarget(target: ShowcaseTarget, @StringRes showCaseId: Int, cancelable: Boolean, onAction: (TapTargetAction) -> Unit) {
    if (!isAlive || !shouldShowTapTarget(showCaseId)) return
    sharedPrefs().edit().putBoolean(getString(showCaseId), true).apply()
    AlertDialog.Builder(requireContext())
        .setTitle(target.title)
        .setMessage(target.description)
        .setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok) { _, _ -> onAction(TapTargetAction.CLICK) }
        .setOnCancelListener { onAction(TapTargetAction.DISMISSED) }
        .show()
}
