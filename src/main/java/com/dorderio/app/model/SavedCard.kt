package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A card the user saved with Stripe, as the backend lists it (the customer's info): its brand name,
 * last four digits and expiry.
 */
class SavedCard(
    val id: String,
    val brand: String?,
    val last4: String,
    @SerializedName("exp_month") val expMonth: Int,
    @SerializedName("exp_year") val expYear: Int
)
