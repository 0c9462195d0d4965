/*
 * Turns a stored code into a country with that code's name, and passes it to the callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Country

class CountryCodeFallbackCallback(
    private val callback: (Country) -> Unit,
    private val code: String
) {
    suspend fun Context.invoke() =
        callback(Country(code, Country.getCountryName(code)))
}
