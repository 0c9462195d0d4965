package com.dorderio.core.base

import java.text.DecimalFormatSymbols
import java.text.NumberFormat

/**
 * The decimal separator, digits and signs of the default locale.
 */
fun decimalFormatSymbols(): DecimalFormatSymbols = DecimalFormatSymbols.getInstance()

/**
 * The number in the default locale's digits.
 */
val Long.formatted: String get() = NumberFormat.getIntegerInstance().format(this)

/**
 * Whether the device shows times with 24 hours rather than am and pm.
 */
val is24HourFormat: Boolean get() = android.text.format.DateFormat.is24HourFormat(appContext)
