/*
 * When invoked, hands the map given at construction to the callback, whatever Context is passed.
 */
package com.dorderio.app.utilities

import android.content.Context

internal class FetchStatesSuccessCallback(
    private val callback: (result: MutableMap<String, String>) -> Unit,
    private val thisRun: MutableMap<String, String>
) {
    suspend operator fun invoke(context: Context) {
        callback(thisRun)
    }
}
