package com.dorderio.core.util

import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Added to a live activity and not on its way out.
 */
val Fragment.isAlive: Boolean get() = isAdded && !isRemoving && !isDetached && activity?.isFinishing == false

fun Fragment.inflateView(@LayoutRes layout: Int): View = LayoutInflater.from(requireContext()).inflate(layout, null)
