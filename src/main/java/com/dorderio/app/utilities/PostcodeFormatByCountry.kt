/*
 * Supplies country-code-to-postcode regexes; only the US has a pattern.
 */
package com.dorderio.app.utilities

import java.util.Locale

object PostcodeFormatByCountry: () -> Map<String, Regex> {
    /**
     * Builds a new map on each call; the US pattern fully matches 12345, 12345-6789 and 123456789.
     */
    override fun invoke(): Map<String, Regex> = mapOf(
            Locale.US.country to Regex("[0-9]{5}-?([0-9]{4})?")
    )
}
