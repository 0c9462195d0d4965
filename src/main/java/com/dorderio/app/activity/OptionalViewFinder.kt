/*
 * Returns the activity's view with this id, or null when no such view exists.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View

class OptionalViewFinder(private val activity: Activity, private val viewId: Int): () -> View? {
    override fun invoke(): View? = activity.findViewById<View>(viewId) as? View
}
