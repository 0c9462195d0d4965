/*
 * Looks up a view by id on each call, giving null when the activity has none.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.view.View

class OptionalViewBinderA(private val activity: Activity, private val id: Int) : kotlin.jvm.functions.Function0<View?> {
    override fun invoke(): View? = activity.findViewById(id)
}
