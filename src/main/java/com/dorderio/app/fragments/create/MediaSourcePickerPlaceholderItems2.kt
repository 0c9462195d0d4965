/*
 * Each call returns a new mutable list holding five App.PLACEHOLDER entries.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.utilities.App

internal object MediaSourcePickerPlaceholderItems2 : () -> MutableList<App> {
    override fun invoke(): MutableList<App> = MutableList(5) { App.PLACEHOLDER }
}
