/*
 * Looks up a view in the given activity by its id each time it is invoked.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class ViewBinderB(private val activity: Activity, private val id: Int) : kotlin.jvm.functions.Function0<View> {
    override fun invoke(): View = activity.findViewById(id)
}
