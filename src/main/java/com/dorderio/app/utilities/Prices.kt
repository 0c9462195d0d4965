package com.dorderio.app.utilities

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * The format of amounts in this currency (an ISO 4217 code, such as "EUR"), in the user's locale;
 * a currency given by its symbol (such as "€") is shown with that symbol as given.
 */
fun String.currencyFormat(): NumberFormat = (NumberFormat.getCurrencyInstance() as DecimalFormat).apply {
    try {
        currency = Currency.getInstance(uppercase(Locale.ROOT))
    } catch (e: IllegalArgumentException) {
        decimalFormatSymbols = decimalFormatSymbols.apply { currencySymbol = this@currencyFormat }
    }
}

/**
 * The amount in US dollars, as "$450,000.00".
 */
fun Double.formatUsd(): String = NumberFormat.getCurrencyInstance(Locale.US).format(this)

/**
 * In-app billing.
 */
interface Iab {
    companion object {
        /**
         * The amount in the currency of the user's locale.
         */
        fun formatPrice(price: Double): String = NumberFormat.getCurrencyInstance().format(price)
    }
}
