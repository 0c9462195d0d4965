/*
 * Returns the activity's view with this id if it is an ImageView; a missing view or any other type
 * gives null.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.view.View
import android.widget.ImageView

class OptionalImageViewFinder(private val activity: Activity, private val viewId: Int): () -> ImageView? {
    override fun invoke(): ImageView? = activity.findViewById<View>(viewId) as? ImageView
}
