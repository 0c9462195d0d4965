package com.dorderio.core.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * The date format of the API: ISO 8601 in UTC, such as 2027-03-03T00:00:00.
 */
object DateSerialization {
    const val dateFormat = "yyyy-MM-dd'T'HH:mm:ss"

    val dateFormatter: SimpleDateFormat
        get() = SimpleDateFormat(dateFormat, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
