/*
 * Runs a callback on a view once it is ready, either right away or later from view-tree listeners.
 * whenLaidOut and whenItemLaidOut first check whether the callback can run now. If it cannot, they
 * register a listener, plus a detach listener, with a watcher object, and the listener calls the
 * callback on a later layout or pre-draw pass. The listeners hold the view and fragment only
 * through weak references, and isStale decides when a pending watch is dropped. The other
 * functions are shortcuts that fill in the fragment or the condition.
 */
package com.dorderio.core.util

import android.util.Log
import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.ViewTreeObserver.OnPreDrawListener
import androidx.fragment.app.Fragment
import com.dorderio.core.base.activity
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/**
 * True only when isLaidOut holds and at least one side is positive, so a 0x40 view counts. If
 * anything other than cancellation is thrown, it is logged and the size check alone decides.
 */
val View.hasLaidOutSize: Boolean
    get() {
        return try {
            isLaidOut && (width > 0 || height > 0)
        } catch (t: Throwable) {
            // Cancellation is rethrown so that it is not hidden by the size fallback.
            if (t is CancellationException)
                throw t
            logException(Log.ERROR, t)

            width > 0 || height > 0
        }
    }

/**
 * Returns null when onLayout already ran and nothing was registered. Otherwise it returns the
 * watcher that owns the registered listeners.
 */
fun <V : View> V.whenLaidOut(
    fragment: Fragment?,
    condition: (V.() -> Boolean)? = null,
    continuous: Boolean = false,
    onLayout: V.() -> Unit
): LayoutWatcher? {
    // A fragment view tagged this way wants layout changes applied right away
    val isEditor: Boolean = fragment?.view?.getTag()?.toString()?.contains("EXECUTE_LAYOUT_CHANGES_IMMEDIATELY") == true

    if (isEditor) {
        onLayout()
        return null
    }

    // In one-shot mode, if every gate passes now, onLayout runs once and no listener is ever
    // added.
    if (!continuous) {
        if (toolbarActivity.let { it == null || !it.isPaused && it.isForeground } && (condition == null || this.condition())
            && (fragment == null || fragment.isAlive)
        )
            return onLayout().let { null }
    }

    val watcher = LayoutWatcher()

    val globalListener = object : OnGlobalLayoutListener {
        // Weak references keep the registered listener from holding the view or fragment alive.
        val viewRef = WeakReference(this@whenLaidOut)
        val fragmentRef = fragment?.let { WeakReference(it) }

        override fun onGlobalLayout() {
            val view = viewRef.get()

            // A collected view, or a stale fragment or activity, unregisters the listener without
            // running onLayout.
            if (view == null || view.isStale(fragmentRef)) {
                watcher.remove(view, globalListener = this)
                return
            }

            // The listener stays registered here, so a later layout pass can still run onLayout.
            if (view.toolbarActivity?.isForeground == false)
                return // Do not execute onLayout until the activity actually returns to the foreground

            if (condition != null && !view.condition())
                return

            view.toolbarActivity?.setLayoutBlocked(false)

            // In continuous mode the listener stays, and onLayout runs on every layout pass that
            // passes the checks.
            if (!continuous)
                watcher.remove(view, globalListener = this)
            view.onLayout()
        }
    }

    val attachListener = object : OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
            watcher.remove(v, attachListener = this)
        }
    }

    watcher.register(globalListener, attachListener)

    // In continuous mode this runs onLayout at once and keeps listening afterwards.
    if (toolbarActivity.let { it == null || !it.isPaused && it.isForeground } && (condition == null || condition(this))
        && (fragment == null || fragment.isAlive)
    )
        onLayout()

    viewTreeObserver?.addOnGlobalLayoutListener(globalListener)
    addOnAttachStateChangeListener(attachListener)
    return watcher
}

fun <V : View> V.whenViewLaidOut(
    condition: (V.() -> Boolean)? = null,
    continuous: Boolean = false,
    onLayout: V.() -> Unit
) = whenLaidOut(null, condition, continuous, onLayout)

/**
 * One-shot, and waits until the view reports a non-zero laid-out size.
 */
fun <V : View> V.onLaidOutIn(fragment: Fragment?, onLayout: V.() -> Unit) =
    whenLaidOut(fragment, { hasLaidOutSize }, onLayout = onLayout)

fun <V : View> V.onLaidOut(onLayout: V.() -> Unit) = onLaidOutIn(null, onLayout)

fun <V : View> V.whenItemLaidOut(itemView: View, fragment: Fragment?, onLayout: V.() -> Unit) {
    // With no toolbarActivity, the view is treated as not paused.
    val isPaused = toolbarActivity?.let { it.isPaused || !it.isForeground } ?: false

    // The watch is deferred if any gate fails, including an item view that has no parent yet.
    if (isPaused || !hasLaidOutSize || (fragment != null && !fragment.isAlive) || itemView.parent == null) {
        val watcher = PreDrawWatcher()

        val preDrawListener = object : OnPreDrawListener {
            val viewRef = WeakReference(this@whenItemLaidOut)
            val itemViewRef = WeakReference(itemView)
            val fragmentRef = fragment?.let { WeakReference(it) }

            // Every path returns true, so the pending draw is never cancelled.
            override fun onPreDraw(): Boolean {
                val view = viewRef.get()

                if (view == null || view.isStale(fragmentRef) || itemViewRef.get()?.parent == null) {
                    watcher.remove(view, preDrawListener = this)
                    return true
                }

                if (view.toolbarActivity?.isForeground == false)
                    return true // Do not execute onLayout until the activity actually returns to the foreground

                view.toolbarActivity?.setLayoutBlocked(false)

                watcher.remove(view, preDrawListener = this)
                view.onLayout()
                return true
            }
        }

        val attachListener = object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
            }

            override fun onViewDetachedFromWindow(v: View) {
                watcher.remove(v, attachListener = this)
            }
        }

        watcher.register(preDrawListener, attachListener)

        viewTreeObserver?.addOnPreDrawListener(preDrawListener)
        addOnAttachStateChangeListener(attachListener)
    } else
        onLayout()
}

/**
 * The view is stale when there is no activity or it is destroyed, or when a fragment reference was
 * given but is cleared or not alive. With a null reference and a live activity, the let yields
 * true, so the view is not stale.
 */
private fun View.isStale(reference: WeakReference<Fragment>?) =
    context?.activity?.takeUnless { it.isDestroyed }
        ?.let { reference == null || reference.get()?.isAlive == true }.let { it != true }
