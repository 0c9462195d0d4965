/*
 * Builds test keys by filling one placeholder in a format string with call arguments. Subclasses
 * supply the placeholder form in their own key(vararg) override, and the set overloads then write
 * the result to a view's or menu item's content description.
 */
package com.dorderio.app.utilities.test

import android.view.MenuItem
import android.view.View

import androidx.core.view.MenuItemCompat

/**
 * A [TestKey] whose key is built by formatting a placeholder key with the dot-joined arguments.
 */
abstract class PlaceholderTestKey : TestKey() {

    override val key get() = super.key

    fun key(placeholderKey: String, vararg args: Any): String {
        // Arguments are joined first and passed as a single format argument, so "Foo.%s" with 3
        // and "x" gives "Foo.3.x", and with no arguments gives "Foo.".
        return placeholderKey.format(args.joinToString("."))
    }

    abstract fun key(vararg args: Any): String

    override fun set(view: View?) = super.set(view)

    override fun set(item: MenuItem?) = super.set(item)

    fun set(view: View?, vararg args: Any) {
        view?.contentDescription = key(*args)
    }

    fun set(item: MenuItem?, vararg args: Any) {
        if (item != null) MenuItemCompat.setContentDescription(item, key(*args))
    }

}
