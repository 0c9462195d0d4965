/*
 * Derives a test key from a custom string or from the class name. It writes the key into content
 * descriptions, which test code can match on.
 */
package com.dorderio.app.utilities.test

import android.view.MenuItem
import android.view.View

import androidx.core.view.MenuItemCompat

/**
 * Builds a key that is written to the content description of a view or menu item, so tests can find it.
 *
 * @param [customKey] Overrides the [baseKey]
 */
open class TestKey(customKey: String? = null) {
    /**
     * Inside the test package, a nested class name such as "...test.Foo$Bar" becomes "Foo.Bar". A
     * name outside the package is kept whole, since substringAfter returns the full string when
     * the prefix is absent.
     */
    val baseKey = customKey ?: javaClass.name.substringAfter("com.dorderio.app.utilities.test.").replace('$', '.')

    open val key: String
        get() = baseKey

    open fun set(view: View?) {
        view?.contentDescription = key
    }
    open fun set(item: MenuItem?) {
        // A null menu item is skipped, matching the null-safe view overload.
        if (item != null) MenuItemCompat.setContentDescription(item, key)
    }
}

/**
 * Clears the test key from the view's content description.
 */
fun View?.resetTestKey() {
    this?.setContentDescription(null)
}
