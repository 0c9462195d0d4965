/*
 * Returns the activity's view with this id if it is a ScrollView; a missing view or any other type
 * gives null.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.ScrollView

class OptionalScrollViewFinder(private val activity: Activity, private val viewId: Int): () -> ScrollView? {
    override fun invoke(): ScrollView? = activity.findViewById<View>(viewId) as? ScrollView
}
