/*
 * Loads the font list on backgroundDispatcher, shows it, then opens the given family if it is in
 * the list.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.FontFamily
import com.dorderio.core.util.backgroundDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun FontPicker.autoFixFontFamily(fontFamily: FontFamily?) {
    scrollToCurrentFont = true

    val list = withContext(backgroundDispatcher) {
        getCache()
    }
    setItems(list)
    delay(10)

    // A null or absent family gives -1, so nothing is opened.
    list.indexOf(fontFamily).takeIf { it > -1 }?.let { itemIndex ->
        openFamily(itemIndex, fontFamily!!)
    }
}
