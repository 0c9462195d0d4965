package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

/**
 * The activity behind this context, through any wrappers; null for the application context.
 */
val Context.activity: Activity?
    get() = generateSequence(this) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } as Activity?

/**
 * Runs the block on the main thread after the delay.
 */
fun runDelayed(delayMs: Long = 0L, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, delayMs)
}

/**
 * Hides the soft keyboard that the view's window shows.
 */
fun View.hideKeyboard() {
    context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Lays the screen's views out again for what changed while it was away (size, insets, keyboard).
 */
fun Fragment.updateEnvironment() {
    view?.requestLayout()
}
