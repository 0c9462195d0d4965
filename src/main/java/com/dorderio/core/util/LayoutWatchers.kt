package com.dorderio.core.util

import android.view.View
import android.view.View.OnAttachStateChangeListener
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.ViewTreeObserver.OnPreDrawListener

/**
 * The listeners that a whenLaidOut call added to a view, so that they can be taken off together.
 */
class LayoutWatcher {
    private var globalListener: OnGlobalLayoutListener? = null
    private var attachListener: OnAttachStateChangeListener? = null

    fun register(globalListener: OnGlobalLayoutListener, attachListener: OnAttachStateChangeListener) {
        this.globalListener = globalListener
        this.attachListener = attachListener
    }

    /**
     * Takes both listeners off the view; the ones given are the caller's, which are the same.
     */
    fun remove(view: View?, globalListener: OnGlobalLayoutListener? = null, attachListener: OnAttachStateChangeListener? = null) {
        (globalListener ?: this.globalListener)?.let { view?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        (attachListener ?: this.attachListener)?.let { view?.removeOnAttachStateChangeListener(it) }
    }
}

/**
 * Like LayoutWatcher, for a pre-draw listener.
 */
class PreDrawWatcher {
    private var preDrawListener: OnPreDrawListener? = null
    private var attachListener: OnAttachStateChangeListener? = null

    fun register(preDrawListener: OnPreDrawListener, attachListener: OnAttachStateChangeListener) {
        this.preDrawListener = preDrawListener
        this.attachListener = attachListener
    }

    fun remove(view: View?, preDrawListener: OnPreDrawListener? = null, attachListener: OnAttachStateChangeListener? = null) {
        (preDrawListener ?: this.preDrawListener)?.let { view?.viewTreeObserver?.removeOnPreDrawListener(it) }
        (attachListener ?: this.attachListener)?.let { view?.removeOnAttachStateChangeListener(it) }
    }
}
