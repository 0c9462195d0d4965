package com.dorderio.core.util

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dorderio.core.fragment.ScreenFragment

/**
 * Added to a live activity and not on its way out.
 */
val Fragment.isAlive: Boolean get() = isAdded && !isRemoving && !isDetached && activity?.isFinishing == false

/**
 * Alive and with its view: the moment views may be updated.
 */
fun Fragment.isViewAlive(): Boolean = isAlive && view != null

/**
 * Keeps the screen in its current orientation until [unlockOrientation].
 */
fun Fragment.lockOrientation() {
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
}

fun Fragment.unlockOrientation() {
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

fun Fragment.inflateView(@LayoutRes layout: Int): View = LayoutInflater.from(requireContext()).inflate(layout, null)

/**
 * The fragment's arguments, set to an empty bundle first when it has none.
 */
val Fragment.args: Bundle
    get() = arguments ?: Bundle().also { arguments = it }

/**
 * Adds the pairs to the fragment's arguments and returns the fragment.
 */
fun <F : Fragment> F.withArgs(vararg pairs: Pair<String, Any?>): F = apply { args.putAll(bundleOf(*pairs)) }

/**
 * The name of the item the fragment was opened for ("item").
 */
var Fragment.argName: String?
    get() = arguments?.getString("item")
    set(value) = args.putString("item", value)

/**
 * The text the fragment was opened with ("text").
 */
var Fragment.argText: String?
    get() = arguments?.getString("text")
    set(value) = args.putString("text", value)

/**
 * The title the fragment was opened with ("title"), if any.
 */
var Fragment.fragmentTitle: String?
    get() = arguments?.getString("title")
    set(value) = args.putString("title", value)

/**
 * The id of the item the fragment was opened for ("argSourceId"), which the events it sends carry.
 */
fun Fragment.eventSourceId(): String? = arguments?.getString("argSourceId")

/**
 * The number of the screen that opened the fragment ("argSourceNumber", such as its hash code), so
 * that the events the fragment sends can be told apart by their source.
 */
fun Fragment.eventSourceNumber(): Int = arguments?.getInt("argSourceNumber") ?: 0

/**
 * The id the opener gave the dialog ("argDialogId"), which the events the dialog sends carry, so
 * that the opener knows them for its own.
 */
val Fragment.dialogId: Long get() = arguments?.getLong("argDialogId") ?: 0L

/**
 * Runs the action on each screen fragment of the manager and of their child managers, in order, until it returns
 * false; false when it was stopped.
 */
fun FragmentManager.forEachScreenFragment(action: (ScreenFragment) -> Boolean): Boolean {
    for (fragment in fragments) {
        if (fragment is ScreenFragment && !action(fragment)) return false
        if (fragment.isAdded && !fragment.childFragmentManager.forEachScreenFragment(action)) return false
    }
    return true
}

fun FragmentManager.findScreenFragment(predicate: (ScreenFragment) -> Boolean): ScreenFragment? {
    var found: ScreenFragment? = null
    forEachScreenFragment { fragment -> if (predicate(fragment)) found = fragment; found == null }
    return found
}

/**
 * How the picked item is to be added ("ADD", "ADD_EXTRA", …), from the argument argAddType.
 */
fun Fragment.argAddType(): String? = arguments?.getString("argAddType")

/**
 * The string resource an opener gives a screen for its main button or title (argTextId); 0 when none.
 */
fun Fragment.argumentTextId(): Long = arguments?.getLong("argTextId") ?: 0L

/**
 * The key of the request the screen answers, from its arguments (argRequestKey).
 */
fun Fragment.requestKey(): String? = arguments?.getString("argRequestKey")

/**
 * The screen is alive and its view shows.
 */
fun Fragment.isDisplayed(): Boolean = isAlive && view?.isShown == true
