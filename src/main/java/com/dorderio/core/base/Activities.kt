package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager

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
