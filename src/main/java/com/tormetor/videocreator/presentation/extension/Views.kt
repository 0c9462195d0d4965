/*
 * View helpers of the video creator's screens.
 */
package com.tormetor.videocreator.presentation.extension

import android.view.LayoutInflater
import android.view.View

fun View.inflater(): LayoutInflater = LayoutInflater.from(context)

/**
 * Enables or disables the view, showing it dimmed while disabled.
 */
fun View.setEnabledWithAlpha(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.5f
}
