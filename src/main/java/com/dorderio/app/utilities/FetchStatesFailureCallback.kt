/*
 * Reports failure by invoking the callback with null in place of a map.
 */
package com.dorderio.app.utilities

import android.content.Context

internal class FetchStatesFailureCallback(private val callback: (result: MutableMap<String, String>?) -> Unit) {
    suspend operator fun invoke(context: Context) {
        callback(null)
    }
}
