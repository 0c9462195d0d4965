/*
 * Passes a stored country to its callback when invoked on any Context.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Country

class CountryFetchedCallback(
    private val callback: (Country) -> Unit,
    private val thisRun: Country
) {
    suspend fun Context.invoke() =
        callback(thisRun)
}
