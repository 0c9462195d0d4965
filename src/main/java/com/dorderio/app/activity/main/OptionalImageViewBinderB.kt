/*
 * Finds a view by id on each call and returns it only when it is an ImageView, otherwise null.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View
import android.widget.ImageView

class OptionalImageViewBinderB(private val activity: Activity, private val id: Int) : kotlin.jvm.functions.Function0<ImageView?> {
    override fun invoke(): ImageView? = activity.findViewById<View>(id) as? ImageView
}
