/*
 * Returns getCache() directly, with no dispatcher switch or other work.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.FontFamily

suspend fun FontPicker.refreshCache(): List<FontFamily> =
    getCache()
