/*
 * Passes a stored language to its callback when invoked on any Context.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Language

class LanguageFetchedCallback(
    private val callback: (Language) -> Unit,
    private val thisRun: Language
) {
    suspend fun Context.invoke() =
        callback(thisRun)
}
