package com.dorderio.app

import com.dorderio.app.model.Country
import com.dorderio.app.model.Language
import com.dorderio.app.model.formatTime
import com.dorderio.app.model.parseDate
import com.dorderio.core.base.sharedPrefs
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The country and language lists from the app's assets, and the durations the time fields show and read.
 */
@RunWith(RobolectricTestRunner::class)
class CountriesAndLanguagesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun countriesHaveLocalizedNamesOnePerEntry() {
        val entries = JSONArray(context.assets.open("countries.json").reader().readText())
        val countries = Country.getAll(context)!!
        assertEquals(entries.length(), countries.size)
        val names = countries.associate { it.code to it.name }
        assertEquals("United States", names["US"])
        // The entry for other countries is named from the strings, and can be left out.
        assertEquals("Other", names["O1"])
        assertEquals(entries.length() - 1, Country.getAll(context, removeOtherCountryOption = true)!!.size)
        assertNull(Country.getAll(null))

        assertEquals(37.09, Country.getCenterLocations(context)!!.first { it.code == "US" }.latitude, 0.01)
        assertEquals("California", Country.getStates(context)!!["US"]!!["CA"])
    }

    @Test
    fun languagesAreFilteredAndSorted() {
        assertEquals("ar", Language.getAll(context)!!.first().code)
        assertEquals(listOf("en", "es", "pt", "fr", "de", "it"), Language.getAll(context, sorted = true, supportedOnWeb = true)!!.map { it.code })
        // What the web editor supports comes from the preferences; a language outside the app's order comes first.
        sharedPrefs().edit().putStringSet("prefsKeySupportedLanguages", setOf("fr", "ja", "en", "xx")).apply()
        assertEquals(listOf("ja", "en", "fr"), Language.getAll(context, sorted = true, supportedOnWeb = true)!!.map { it.code })
    }

    @Test
    fun durationsAreFormattedAndParsedBothWays() {
        assertEquals("01:05.500", formatTime(65_500))
        assertEquals("01:02:05.05", formatTime(3_725_050, timeFormat = 2))
        assertEquals("05.0", formatTime(5_000, 12_000, timeFormat = 1))
        assertEquals(65_500L, parseDate("01:05.500")!!.time)
        assertEquals(3_725_050L, parseDate("01:02:05.05")!!.time)
        assertEquals(5_000L, parseDate("05.0")!!.time)
        assertEquals(90_000L, parseDate("1:30")!!.time)
        assertNull(parseDate(""))
    }
}
