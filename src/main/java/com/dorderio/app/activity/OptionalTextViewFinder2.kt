/*
 * Performs the same lookup as OptionalTextViewFinder: the view with this id as a TextView, or null
 * when it is absent or of another type.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.TextView

class OptionalTextViewFinder2(private val activity: Activity, private val viewId: Int): () -> TextView? {
    override fun invoke(): TextView? = activity.findViewById<View>(viewId) as? TextView
}
