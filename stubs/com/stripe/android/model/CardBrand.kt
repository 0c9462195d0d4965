/*
 * Stand-in for Stripe's Android SDK (com.stripe:stripe-android, not served here): the card brands,
 * with the names Stripe gives them and the lengths of their CVC.
 */
package com.stripe.android.model

enum class CardBrand(val code: String, val displayName: String, val cvcLength: Set<Int> = setOf(3)) {
    AmericanExpress("amex", "American Express", setOf(3, 4)),
    Discover("discover", "Discover"),
    JCB("jcb", "JCB"),
    DinersClub("diners", "Diners Club"),
    Visa("visa", "Visa"),
    MasterCard("mastercard", "Mastercard"),
    UnionPay("unionpay", "UnionPay"),
    Unknown("unknown", "Unknown", setOf(3, 4));

    companion object {
        fun fromCode(code: String?): CardBrand = values().firstOrNull { it.code.equals(code, ignoreCase = true) } ?: Unknown
    }
}
