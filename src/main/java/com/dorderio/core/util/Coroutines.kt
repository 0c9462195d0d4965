package com.dorderio.core.util

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * For disk, network and package-manager work off the main thread.
 */
val backgroundDispatcher: CoroutineDispatcher get() = Dispatchers.IO

/**
 * Work that stops when the fragment's view is destroyed.
 */
val Fragment.viewScope: LifecycleCoroutineScope get() = viewLifecycleOwner.lifecycleScope
