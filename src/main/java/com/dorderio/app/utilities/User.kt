package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.core.base.appContext
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.DateSerialization
import com.dorderio.logos.R
import java.util.Date
import org.json.JSONObject

/*
 * The signed-in user's state: the user record the API returned (Cache.storeUserDetails), the token,
 * and the email and its validation in the app's preferences; and the settings of the remote config.
 */

/**
 * The preferences of the signed-in user.
 */
val userPrefs: SharedPreferences get() = appContext.getSharedPreferences("user", Context.MODE_PRIVATE)

private val user: JSONObject get() = Cache.userDetails(userPrefs)

val userId: String get() = user.optString("id")

val isSignedIn: Boolean get() = !Credentials.token().isNullOrEmpty() && userId.isNotEmpty()

/**
 * An account made without registering, until the user registers.
 */
val isTemporaryAccount: Boolean get() = user.optBoolean("temporary")

fun isGuestUser(): Boolean = !isSignedIn || isTemporaryAccount

fun isEmailValidated(): Boolean = sharedPrefs().getBoolean("validated", false)

fun isTrialPlan(): Boolean = user.optString("plan") == "trial"

/**
 * A plan that is paid for, neither free nor a trial.
 */
fun isPaidPlan(): Boolean = user.optString("plan").let { it.isNotEmpty() && it != "free" && it != "trial" }

/**
 * Whether the user may buy a plan in this app; the API decides (members of a company may not).
 */
fun isEligibleForPayment(): Boolean = user.optBoolean("payment_eligible")

/**
 * A paid plan whose subscription has not expired.
 */
fun hasPaidSubscription(): Boolean =
    isPaidPlan() && subscriptionExpiryDate?.let { DateSerialization.dateFormatter.parse(it)?.after(Date()) } != false

/**
 * When the subscription, and with it this app, ends for the user, in the API's date format.
 */
val subscriptionExpiryDate: String? get() = user.optString("subscription_expiry").ifEmpty { null }

/**
 * The discount, in percent, that the user is offered on the plan of the app that takes over.
 */
val stripeDiscountOffer: Int? get() = if (user.has("stripe_discount_offer")) user.optInt("stripe_discount_offer") else null

val stripeDiscountPlan: String? get() = user.optString("stripe_discount_plan").ifEmpty { null }

/**
 * The user has an account in the app that takes over.
 */
val accountCreated: Boolean get() = user.optBoolean("account_created")

val transferCompleted: Boolean get() = user.optBoolean("transfer_completed")

private val sunset: JSONObject? get() = Dorderio.config?.optJSONObject("sunset")

/**
 * Whether projects can be transferred without a permanent account.
 */
val isTransferAvailable: Boolean get() = sunset?.optBoolean("transfer_available") == true

/**
 * Whether closing the sunset screen ends the app.
 */
fun shouldExitOnClose(): Boolean = sunset?.optBoolean("exit_on_close") == true

fun monthlyAiCredits(): Int = Dorderio.config?.optJSONObject("pricing")?.optInt("monthly_ai_credits", 1000) ?: 1000

/**
 * Which of the apps this build is: "logo" for the logo maker.
 */
val appVariant: String get() = getStringResource(R.string.app_variant)

fun analyticsPrefix(): String = appVariant
