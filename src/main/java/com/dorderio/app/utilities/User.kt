package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.SocialNetworkAccount
import com.dorderio.core.base.appContext
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.logos.R
import java.util.Date
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * The signed-in user's state: the user record the API returned (Cache.storeUserDetails), the token,
 * and the email and its validation in the app's preferences; and the settings of the remote config.
 * The record's fields: id, name, temporary, plan, payment_eligible, subscription_expiry, ai_credits,
 * company and companies (model/Company.kt), used_one_time_keys, and the sunset offer and transfer
 * fields below.
 */

/**
 * The preferences of the signed-in user.
 */
val userPrefs: SharedPreferences get() = appContext.getSharedPreferences("user", Context.MODE_PRIVATE)

/**
 * The preferences of this installation's use of the app, whoever is signed in.
 */
val usagePrefs: SharedPreferences get() = appContext.getSharedPreferences("usage", Context.MODE_PRIVATE)

private val user: JSONObject get() = Cache.userDetails(userPrefs)

val userId: String get() = user.optString("id")

fun userName(): String = user.optString("name")

fun isSignedIn(): Boolean = !Credentials.token().isNullOrEmpty() && userId.isNotEmpty()

/**
 * An account made without registering, until the user registers.
 */
val isTemporaryAccount: Boolean get() = user.optBoolean("temporary")

fun isGuestUser(): Boolean = !isSignedIn() || isTemporaryAccount

fun isEmailValidated(): Boolean = sharedPrefs().getBoolean("validated", false)

fun isTrialPlan(): Boolean = user.optString("plan") == "trial"

/**
 * A plan that is paid for, neither free nor a trial.
 */
fun isPaidPlan(): Boolean = isPaid(user.optString("plan"))

private fun isPaid(plan: String?): Boolean = !plan.isNullOrEmpty() && plan != "free" && plan != "trial"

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
 * The AI credits the user has left: a paid plan's monthly ones, or, on other plans, the free ones
 * (such as referrals earn).
 */
private val aiCredits: Int get() = user.optInt("ai_credits")

/**
 * A paid plan that has used up its AI credits: more are bought, not unlocked by upgrading.
 */
fun isOutOfAiCredits(): Boolean = hasPaidSubscription() && aiCredits <= 0

fun hasFreeAiCredits(): Boolean = !hasPaidSubscription() && aiCredits > 0

/**
 * Whether an AI request can be made now: credits are left, paid or free.
 */
fun canUseAi(): Boolean = aiCredits > 0

/**
 * The user's credits for purchases (a credit pays a dollar), as last fetched (refreshCredit) or
 * as the user record gave them.
 */
val credits: Int get() = userPrefs.getInt("credits", user.optInt("credits"))

/**
 * The companies (workspaces) the user is a member of, as the API lists them.
 */
private val companies: List<JSONObject> get() = user.optJSONArray("companies")?.let { list -> List(list.length()) { list.getJSONObject(it) } }.orEmpty()

/**
 * The company the user works in: the one selected among the user's companies, else the one the
 * API names; null for a personal account.
 */
fun userCompany(): Company? =
    (companies.firstOrNull { it.optLong("id") == userPrefs.getLong("company", 0) } ?: user.optJSONObject("company"))?.let(::Company)

/**
 * The company with this id among the user's; throws when the user is no member of it.
 */
fun findCompany(id: Long): Company = Company(companies.first { it.optLong("id") == id })

/**
 * Makes the user's company with this id the one the user works in (userCompany).
 */
suspend fun Context.selectCompany(id: Long) {
    withContext(backgroundDispatcher) { userPrefs.edit().putLong("company", id).commit() }
}

/**
 * Whether the user works in a company: its workspace assets and pages join the user's own.
 */
val isInCompanyFlow: Boolean get() = userCompany() != null

fun isPersonalAccount(): Boolean = !isInCompanyFlow

/**
 * A member of a company's team, whether or not the user works in it now.
 */
fun isTeamMember(): Boolean = companies.isNotEmpty()

fun isBusiness(): Boolean = userCompany()?.plan == "business"

fun isEnterpriseUser(): Boolean = userCompany()?.plan == "enterprise"

/**
 * The company the user works in has a paid plan, neither free nor a trial.
 */
val isCompanyPremium: Boolean get() = isPaid(userCompany()?.plan)

/**
 * Whether the user may do this in the company they work in, such as "assets_manage" (add to and
 * edit its brand assets); false without a company.
 */
fun hasCompanyPermission(permission: String): Boolean = userCompany()?.permissions?.contains(permission) == true

fun canManageSeats(): Boolean = hasCompanyPermission("seats_manage")

/**
 * Whether the user may have designs made from the company's templates automatically.
 */
fun canAutomateTemplates(): Boolean = hasCompanyPermission("templates_automate")

/**
 * Whether the user may manage the company's templates (on the desktop app).
 */
fun canManageTemplates(): Boolean = hasCompanyPermission("templates_manage")

/**
 * A member whose access the company they work in restricts, such as to resizing pages.
 */
val isRestrictedUser: Boolean get() = userCompany()?.restricted == true

/**
 * The company the user works in is flagged for the app's own stock elements (vectors and shapes)
 * beside its brand assets.
 */
val isActiveCompanyFlagged: Boolean get() = userCompany()?.flagged == true

/**
 * The one-time unlocks (such as "sign_up_unlock") used by the user, on this device or, as the API
 * returns them, on another.
 */
fun usedOneTimeKeys(): Set<String> =
    usagePrefs.getStringSet("usedOneTimeKeys", null).orEmpty() +
        user.optJSONArray("used_one_time_keys")?.let { keys -> List(keys.length()) { keys.getString(it) } }.orEmpty()

/**
 * Marks this one-time unlock key as used, or as unused again; track also sends the analytics event.
 */
fun String.markUsed(used: Boolean = true, track: Boolean = true) {
    val keys = usagePrefs.getStringSet("usedOneTimeKeys", null).orEmpty()
    usagePrefs.edit().putStringSet("usedOneTimeKeys", if (used) keys + this else keys - this).apply()
    if (track) Analytics.track("Used one-time key", mapOf("key" to this, "used" to used))
}

/**
 * Whether a link's unlock goes through the app it came from rather than happening here. It
 * happens here only for a registered account (one the sign-up unlock was earned by) whose
 * "sign_up_unlock" key is unused; a guest's or temporary account's goes to the origin app, and so
 * does any unlock once the key is used, where it meets the "already used" alert.
 */
fun canUnlockInOriginApp(): Boolean = isGuestUser() || usedOneTimeKeys().contains("sign_up_unlock")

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

private val features: JSONObject? get() = Dorderio.config?.optJSONObject("features")

/**
 * Whether personal accounts are offered a business workspace of their own in the upsell.
 */
fun businessUpsellEnabled(): Boolean = features?.optBoolean("business_upsell") == true

fun isAiWritingEnabled(): Boolean = features?.optBoolean("ai_writing") == true

/**
 * A brand font placeholder is chosen in the font picker (stock and kit fonts, and uploads) rather than
 * only uploaded from a file.
 */
fun useFontPicker(): Boolean = features?.optBoolean("font_picker") == true

/**
 * Digital cards are made in the red of the card brand rather than the theme's accent.
 */
val useRedCardColor: Boolean get() = features?.optBoolean("red_card_color") == true

/**
 * A digital card is activated (shared under its address) only on a paid subscription.
 */
val cardActivationRequired: Boolean get() = !hasPaidSubscription()

/**
 * The "made with" badge on cards is hidden on a paid subscription.
 */
val badgeHidden: Boolean get() = hasPaidSubscription()

/**
 * Whether PDF projects are exported (a feature of its own) rather than shared as files.
 */
val pdfExportEnabled: Boolean get() = features?.optBoolean("pdf_export") == true

/**
 * Whether projects can be printed, ordered as prints or downloaded for print.
 */
val printingEnabled: Boolean get() = features?.optBoolean("printing") == true

/**
 * Whether PDFs can be brought in as projects.
 */
val importEnabled: Boolean get() = features?.optBoolean("import") == true

val editingEnabled: Boolean get() = features?.optBoolean("editing") == true

val sharingEnabled: Boolean get() = features?.optBoolean("sharing") == true

/**
 * Whether a PDF is converted, with the PDF tools, before it can be worked on.
 */
val requiresPdfConversion: Boolean get() = features?.optBoolean("pdf_conversion") == true

/**
 * Whether the use of projects is tracked; projects then count as restricted.
 */
val usageEnabled: Boolean get() = features?.optBoolean("usage") == true

/**
 * Whether the user may see the use of the projects of the company they work in.
 */
val usageAccessGranted: Boolean get() = hasCompanyPermission("usage_access")

fun monthlyAiCredits(): Int = Dorderio.config?.optJSONObject("pricing")?.optInt("monthly_ai_credits", 1000) ?: 1000

/**
 * Which of the apps this build is: "logo" for the logo maker.
 */
val appVariant: String get() = getStringResource(R.string.app_variant)

fun analyticsPrefix(): String = appVariant

/**
 * Whether this build is the Dorderio app itself rather than one of its spin-offs.
 */
val isDorderio: Boolean get() = appVariant == "dorderio"

/**
 * The brand kit (logos, icons, images, texts, colours, fonts) comes with a paid plan, the user's or
 * the workspace's.
 */
fun hasBrandKitAccess(): Boolean = hasPaidSubscription() || isCompanyPremium

/**
 * The app runs under a customer's brand, without the app's own offers.
 */
fun isWhiteLabel(): Boolean = features?.optBoolean("white_label") == true

/**
 * Backgrounds are removed without credits.
 */
fun hasUnlimitedBackgroundRemoval(): Boolean = features?.optBoolean("unlimited_background_removal") == true

/**
 * The user can unlock single uses, such as a background removal, with credits.
 */
fun hasCreditsUnlocking(): Boolean = features?.optBoolean("credits_unlocking") == true

/**
 * Whether SVG files may be added in the automation flow (templates filled automatically).
 */
fun allowSvgInAutomation(): Boolean = features?.optBoolean("svg_in_automation") == true

/**
 * Whether the media pickers offer AI images, and AI logos where logos or icons are picked.
 */
fun offerAiImages(): Boolean = features?.optBoolean("ai_images") == true

fun offerAiLogos(): Boolean = features?.optBoolean("ai_logos") == true

fun canRemoveBackgrounds(): Boolean = isSignedIn() && (hasUnlimitedBackgroundRemoval() || hasCreditsUnlocking())

/**
 * Whether this build is the PDF spin-off, whose purchases go to its own Stripe account.
 */
val isPdfUsage: Boolean get() = appVariant == "pdf"

private val referral: JSONObject? get() = Dorderio.config?.optJSONObject("referral")

/**
 * The AI credits a referral earns, as the remote config sets it.
 */
fun aiCreditsPerReferral(): Int = referral?.optInt("ai_credits_per_referral", 50) ?: 50

/**
 * How many referral links a user may share a month.
 */
fun referralLinksPerMonth(): Int = referral?.optInt("links_per_month", 10) ?: 10

/**
 * Records a feature unlocked by sharing the app (such as "sharing_unlock" for one export), or its use.
 */
fun setSharingUnlock(key: String, unlocked: Boolean) = usagePrefs.edit().putBoolean(key, unlocked).apply()

private val notifications = Mutex()

/**
 * Held while the user's notifications are changed, here and on the server, one change at a time.
 */
fun notificationsMutex(): Mutex = notifications

/**
 * The social network accounts the user connected, which posts can be scheduled to.
 */
fun socialNetworkAccounts(): List<SocialNetworkAccount> =
    user.optJSONArray("social_network_accounts")?.mapObjectsTo(ArrayList()) {
        SocialNetworkAccount(App.valueOf(it.getString("type").uppercase()), it.getString("user_id"), it.optString("net_value_access_token"), it.optString("access_token"))
    }.orEmpty()
