package com.dorderio.core.util

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

/**
 * A view of the fragment's current view, looked up by id on each read; null while there is no view.
 * A view that is not optional must be there once the fragment has its view. Read as T: declare an optional view's
 * type nullable (ViewProperty<TextView?>) or the property's type nullable.
 */
class ViewProperty<T : View?>(private val fragment: Fragment, @IdRes private val id: Int, private val optional: Boolean = false) {
    val value: T?
        get() {
            val root = fragment.view ?: return null
            val view = root.findViewById<View>(id)
            check(view != null || optional) { "No view ${root.resources.getResourceEntryName(id)} in ${fragment.javaClass.simpleName}" }
            @Suppress("UNCHECKED_CAST")
            return view as T?
        }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value as T
}
