package com.dorderio.app.model

import androidx.annotation.IntRange
import com.dorderio.app.utilities.appLocale
import com.dorderio.core.base.decimalFormatSymbols
import com.dorderio.core.base.formatted
import com.dorderio.core.base.is24HourFormat
import com.dorderio.core.util.intOrNull
import com.dorderio.core.util.orNullIfEmpty
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object TimeFormat {
    private val PARSE_CLEAN_REGEX by lazy { "[^0-9:\\p{Digit}]+".toRegex() }
    private val DIGIT_REGEX by lazy { "[0-9\\p{Digit}]+".toRegex() }
    private val NON_DIGIT_REGEX by lazy { "[^0-9\\p{Digit}]+".toRegex() }
    private val MULTIPLE_NON_DIGIT_REGEX by lazy {"""([^0-9\p{Digit}])[^0-9\p{Digit}]+""".toRegex() }
    private val AM_REGEX by lazy { " ?[a] ?".toRegex() }

    private lateinit var TIME_FORMAT: DateFormat

    val decimalSeparator: Char
        get() {
            return decimalFormatSymbols().decimalSeparator
        }

    private val zeroDigit: Char
        get() {
            return decimalFormatSymbols().zeroDigit
        }

    /**
     * The separator between the hours, minutes and seconds of a formatted time.
     */
    val separator: Char
        get() = TIME_FORMAT.format(Date(0)).first { !it.isDigit() }

    init {
        initTimeFormat()
    }

    internal fun Date.formatTime(
        time: Long,
        @IntRange(1, 3) msPlaces: Int, // Number of digits to show for the ms
        vararg additionalTimes: Long
    ): String {
        var ms = time % 1000
        val msDigits = buildString {
            append(decimalSeparator)

            // For example, 5 ms gives ".005", 50 ms with msPlaces 2 gives ".05", and 500 ms with
            // msPlaces 1 gives ".5".
            append(
                zeroDigit.toString().repeat(
                    when {
                        ms == 0L && msPlaces == 1 -> 0
                        ms % 10 == 0L && msPlaces == 2 -> if (ms < 100) 1 else 0
                        ms < 10 -> 2
                        ms < 100 -> 1
                        else -> 0
                    }
                )
            )

            if (msPlaces in 1..2 && ms % 10 <= 0L)
                ms = (ms / if (msPlaces == 2 || ms % 100 > 0) 10.0 else 100.0).roundToLong()

            append(ms.formatted)
        }

        return buildString {
            // When every time is under a minute, only seconds are shown. They get a leading zero
            // only when another time has 10 s or more, so the values line up.
            if (MILLISECONDS.toMinutes(time) == 0L && additionalTimes.none { MILLISECONDS.toMinutes(it) != 0L }) {
                val s = MILLISECONDS.toSeconds(time)

                append(
                    if (s >= 10 || MILLISECONDS.toSeconds(time) >= 10 || additionalTimes.none { MILLISECONDS.toSeconds(it) >= 10 })
                        s.formatted
                    else
                        zeroDigit + s.formatted
                )
            } else
                append(formatShortTime(time, *additionalTimes))

            append(msDigits)
        }
    }

    internal fun Date.formatShortTime(time: Long, vararg additionalTimes: Long): String {
        return TIME_FORMAT.format(this).let { formatted ->
            if (MILLISECONDS.toHours(time) == 0L && additionalTimes.none { MILLISECONDS.toHours(it) != 0L })
                // When every time is under an hour, the leading hour field and its separator are
                // removed.
                formatted.replaceFirst(DIGIT_REGEX, "").replaceFirst(NON_DIGIT_REGEX, "")
            else
                formatted
        }
    }

    internal fun String.parseTime(): Date? {
        // Remove any repeated non-digit characters so there is a single separator between the hour, minute, seconds, and ms
        val s1 = MULTIPLE_NON_DIGIT_REGEX.replace(this, "\$1").orNullIfEmpty() ?: return null

        // Extract the ms...
        val digitsAfterSeparator = s1.substringAfterLast(decimalSeparator, s1.substringAfterLast('.', s1.substringAfterLast(',', "")))

        // ... to a number of ms
        val ms = when (digitsAfterSeparator.length) {
            0 -> 0
            // One digit means tenths and two mean hundredths: "5" gives 500 ms and "05" gives 50
            // ms.
            1 -> digitsAfterSeparator.intOrNull?.times(100)
            2 -> digitsAfterSeparator.intOrNull?.times(10)
            3 -> digitsAfterSeparator.intOrNull
            else -> digitsAfterSeparator.substring(0, 4).intOrNull?.let { (it / 10.0).roundToInt() }
        } ?: return null

        // Get the time string without the ms
        val timeString = s1.substringBeforeLast(decimalSeparator, s1.substringBeforeLast('.', s1.substringBeforeLast(',')))

        // First, it could be a raw epoch time in seconds
        (runCatching {
            // Only an all-digit string passes toLong, so a plain number is read as seconds.
            Date(timeString.toLong() * 1000L)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: runCatching {
            // Next, a time that can be parsed directly
            TIME_FORMAT.parse(timeString)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: run {
            // Finally, pad the time so that the US time format gets hours, minutes and seconds
            var ref = PARSE_CLEAN_REGEX.replace(timeString, ":").trim(':')

            // Pads the string until it has hours, minutes and seconds: "5" becomes "00:00:5".
            while (ref.count { it == ':' } < 2)
                ref = "00:$ref"

            runCatching {
                US_TIME_FORMAT.parse(ref)
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        })?.also {
            // The fraction was stripped before parsing, so it is added back here.
            it.time += ms
        }.let {
            return it
        }
    }

    /**
     * Public so that TIME_FORMAT can be rebuilt for the current default locale.
     */
    fun initTimeFormat() {
        val timeInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM)

        TIME_FORMAT = timeInstance.to24HourFormat()
    }

    // Always turned, whatever the device's clock, as the padded times it parses have no am/pm marker
    private val US_TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US).to24HourFormat(true)

    /**
     * The result is always set to UTC so that a duration in ms, wrapped in a Date, formats as that
     * many hours, minutes and seconds with no local offset.
     */
    private fun DateFormat.to24HourFormat(always: Boolean = false): DateFormat { // Turns a 12 hour pattern into a 24 hour one, always in UTC
        return (if ((always || !is24HourFormat) && this is SimpleDateFormat) {
            // Drops the am/pm marker and swaps h for HH, so "h:mm:ss a" becomes "HH:mm:ss".
            toPattern()
                .replace(AM_REGEX, "")
                .replace("hh", "h").replace("h", "HH")
                .let { SimpleDateFormat(it, appLocale()) }.also { it.numberFormat = numberFormat; it.dateFormatSymbols = dateFormatSymbols }
        } else
            this).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

}

/**
 * The duration in ms as the time fields show it, with timeFormat digits for the ms, lined up with
 * the additional times.
 */
fun formatTime(time: Long, vararg additionalTimes: Long, @IntRange(1, 3) timeFormat: Int = 3): String =
    with(TimeFormat) { Date(time).formatTime(time, timeFormat, *additionalTimes) }

/**
 * The duration a time field's text gives, as a Date of that many ms; null when it reads as no time.
 */
fun parseDate(text: String): Date? = with(TimeFormat) { text.parseTime() }
