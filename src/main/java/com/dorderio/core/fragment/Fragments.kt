package com.dorderio.core.fragment

import androidx.annotation.AnimRes
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.dorderio.core.R
import com.dorderio.core.util.viewScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * How a fragment comes in when it replaces another: RIGHT slides it in from the right.
 */
enum class Transition(@AnimRes val enter: Int, @AnimRes val exit: Int, @AnimRes val popEnter: Int, @AnimRes val popExit: Int) {
    RIGHT(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
}

/**
 * Shows the fragment in the container in place of the one there, or over it (keepPrevious: the one
 * below stays started), with the transition; on the back stack, back brings the one before again.
 */
fun FragmentManager.replaceFragment(fragment: Fragment, @IdRes containerId: Int, transition: Transition? = null, addToBackStack: Boolean = false, keepPrevious: Boolean = false) {
    beginTransaction().apply {
        if (transition != null) setCustomAnimations(transition.enter, transition.exit, transition.popEnter, transition.popExit)
        if (keepPrevious) add(containerId, fragment, (fragment as? ScreenFragment)?.name)
        else replace(containerId, fragment, (fragment as? ScreenFragment)?.name)
        if (addToBackStack) addToBackStack(null)
    }.commit()
}

/**
 * Collects the block's flows while the fragment's view is started.
 */
fun Fragment.launchFlowOnStarted(block: suspend CoroutineScope.() -> Unit): Job =
    viewScope.launch { viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED, block) }

/**
 * Runs the block until the fragment's view is destroyed.
 */
fun Fragment.launchInView(block: suspend CoroutineScope.() -> Unit): Job = viewScope.launch(block = block)
