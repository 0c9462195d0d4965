/*
 * Turns a stored code into a country with that code's name and flag URL, and passes it to the
 * callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Country
import com.dorderio.core.util.countryName

class CountryCodeFallbackCallback(
    private val callback: (Country) -> Unit,
    private val code: String
) {
    suspend fun Context.invoke() =
        callback(Country(code.countryName, Country.flagUrl(code)))
}
