package com.dorderio.app.model

/**
 * How a purchase is paid.
 */
enum class PaymentMethod {
    CARD
}
