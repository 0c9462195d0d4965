/*
 * Models a time-limited discount offer and decides whether, and as which screen, it may be shown.
 * The companion reads the list of repeating offers and a separate retention offer from stored
 * JSON, and picks the current entry from a per-user repeat index. The per-user flags
 * `prefsKeyOfferDiscount`, `prefsKeyOfferingDiscount` and `prefsKeyBlockShowingDiscount` tie
 * everything together: `showDelayed` sets the first once the interval has passed, and timed-offer
 * reasons in `canShowType` and `show` then require it. `show` runs under a lock on `Companion` and
 * tries the scrollable upgrade screen, then the upgrade screen, then the credits screen. Once a
 * screen opens, further offers are blocked for five seconds.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.os.Build
import com.android.billingclient.api.Purchase
import com.dorderio.app.Dorderio
import com.dorderio.app.SignIn
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.utilities.BlocksLimitedOffer
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.appFlavor
import com.dorderio.app.utilities.canBuyCredits
import com.dorderio.app.utilities.canShowOffers
import com.dorderio.app.utilities.discountOffersDisabled
import com.dorderio.app.utilities.hasAppFlavor
import com.dorderio.app.utilities.hasScrollableUpgradeFlag
import com.dorderio.app.utilities.hasScrollableUpgradeOverride
import com.dorderio.app.utilities.hasPaidSubscription
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.activityCount
import com.dorderio.core.base.put
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.readInt
import com.dorderio.core.base.readLong
import com.dorderio.core.base.readObject
import com.dorderio.core.base.removeKey
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.JsonModel
import com.dorderio.core.util.toJson
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.hasValue
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.logException
import com.dorderio.core.util.mainActivity
import com.dorderio.core.util.newTask
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import java.util.concurrent.CancellationException
import org.rm3l.maoni.ui.MaoniActivity

/**
 * Only the constructor fields take part in data-class `equals`, `hashCode`, `copy` and `toString`;
 * `retentionOffer` is declared in the body and is left out of them.
 */
data class LimitedOffer(
    /** Offer types contained in this string, e.g. `credits`, `upgrade` or `upgradeScrollable`. */
    @KeepName var types: String,
    /** @see [PERIOD_MONTHLY] or [PERIOD_ANNUAL]. */
    @KeepName var period: String,
    /** Milliseconds after the last skipped limited offer before this offer can be shown again, also the delay used by [showDelayed]. */
    @KeepName val intervalMs: Long
) : JsonModel {
    /**
     * The reason constants are matched with `startsWith`, so a reason such as "Timed offer X"
     * still counts as a timed offer.
     */
    companion object {
        const val UPGRADE_REASON_TIMED_OFFER = "Timed offer"
        const val UPGRADE_REASON_RETENTION_OFFER = "Retention offer"
        const val UPGRADE_REASON_CHANGE_SUBSCRIPTION_OFFER = "Change subscription offer"
        const val PERIOD_MONTHLY = "monthly"
        const val PERIOD_ANNUAL = "annual"

        /**
         * Picks the offer at the per-user repeat index from the list stored in app-wide prefs, and
         * returns null for a missing or empty list. For example, with three entries, the last with
         * `intervalMs` 0, and index 2 or higher, entry 1 is returned. If the last entry has a
         * positive interval, index 5 gives null. A single entry with no interval gives
         * `getOrNull(-1)`, which is null.
         */
        val CURRENT: LimitedOffer?
            get() {
                val loRepeatIndex = userPrefs.readInt("prefsKeyLimitedOfferRepeat")
                // The list comes from `sharedPrefs()`, while the index comes from `userPrefs`, so
                // the offers are shared but the progress through them is per user.
                val intervals = sharedPrefs().readObject("limitedOfferRepeatIntervals", object : TypeToken<List<LimitedOffer>>() {})

                return if (intervals.isNullOrEmpty())
                    null
                else {
                    // An offer without interval at the end is never repeated, the one before it is used instead
                    if (loRepeatIndex >= intervals.lastIndex && intervals.last().intervalMs <= 0L)
                        intervals.getOrNull(intervals.lastIndex - 1)
                    else
                        intervals.getOrNull(loRepeatIndex)
                }
            }

        val RETENTION: LimitedOffer?
            get() {
                val prefs = sharedPrefs()
                // A stored "{}" is treated as no offer. Any parse failure is logged and yields
                // null instead of throwing.
                val offer = try {
                    prefs.getString("limitedRetentionOffer", null)
                        ?.takeIf { it != "{}" }
                        ?.fromJson(object : TypeToken<LimitedOffer>() {})
                } catch (t: Throwable) {
                    // Cancellation is rethrown so a cancelled coroutine caller still stops rather
                    // than seeing a null offer.
                    if (t is CancellationException) {
                        throw t
                    } else {
                        logException(6, t)
                        null
                    }
                }
                // Each read parses a new instance, so setting the flag here does not change any
                // earlier returned object.
                return offer?.apply {
                    // Marking it as a retention offer lets subscribers pass the `retentionOffer ||
                    // !hasPaidSubscription()` checks.
                    retentionOffer = true
                }
            }

        /**
         * A missing config, `pricing` object or `discount_offer` array makes `let` yield null,
         * which is `!= false`, so the offer stays enabled. Only an array that lacks the flavor (or
         * "dorderioLogo" without a flavor) disables it.
         */
        private val isDiscountOfferEnabled: Boolean
            get() = !discountOffersDisabled && Dorderio.config?.optJSONObject("pricing")?.optJSONArray("discount_offer")?.let { it.hasValue(if (hasAppFlavor) appFlavor else "dorderioLogo") } != false

        /**
         * Returns true if no discount is being offered right now and discount offers are enabled for this app.
         */
        private val isEligibleForDiscount: Boolean
            get() = !userPrefs.readBoolean("prefsKeyOfferingDiscount") && isDiscountOfferEnabled

        /**
         * Once the interval of the [CURRENT] offer has passed, flags the discount offer for the same user and posts the
         * offer on the event bus while an activity is around.
         */
        fun showDelayed() {
            // The check runs once now to decide whether to schedule, and again after the delay,
            // since prefs or the user may have changed meanwhile.
            CURRENT?.let { lo ->
                if (lo.isAvailableFor()) {
                    // The user id is captured so the delayed block does nothing if another user is
                    // signed in when it fires.
                    val uid = userId

                    runDelayed(lo.intervalMs) {
                        if (uid == userId && lo.isAvailableFor()) {
                            // Setting this flag makes a later type-less `isAvailableFor()` false,
                            // so repeated calls do not schedule again. It also lets timed-offer
                            // reasons pass in `canShowType` and `show`.
                            userPrefs.put("prefsKeyOfferDiscount", true)

                            // The flag stays set even with no activity alive, so a later
                            // timed-offer `show` call can still succeed.
                            if (activityCount > 0)
                                EventBus.getDefault().post(lo)
                        }
                    }
                }
            }
        }
    }

    @KeepName
    var retentionOffer: Boolean = false

    /**
     * With no type, the flag `prefsKeyOfferDiscount` must still be unset and the branches test
     * `types` by substring. With a type, `it in types` is also a substring test, so "upgrade"
     * matches types "upgradeScrollable". An upgrade needs the upgrade screen seen, no skipped
     * upgrade offer, and either a retention offer or no paid subscription. A credits offer needs
     * the credit screen seen and no skipped credits offer.
     */
    fun isAvailableFor(type: String? = null): Boolean =
        canShowOffers
                && isEligibleForDiscount
                && (type?.let { it in types } ?: !userPrefs.readBoolean("prefsKeyOfferDiscount")) &&
                (   (type?.let { it == "upgrade" || it == "upgradeScrollable" } ?: ("upgrade" in types)) &&
                    userPrefs.readBoolean("prefsKeySeenUpgradeScreen") &&
                    !userPrefs.readBoolean("prefsKeySkippedUpgradeOffer") &&
                    (retentionOffer || !hasPaidSubscription())
                ||
                    (type?.let { it == "credits" } ?: ("credits" in types)) &&
                    userPrefs.readBoolean("prefsKeySeenCreditPacksScreen") &&
                    !userPrefs.readBoolean("prefsKeySkippedCreditsOffer")
                )

    /**
     * A timed-offer reason requires the discount flag already set by `showDelayed` or a non-timed
     * `show`. Each type waits out `intervalMs` after the last skip. For example, with the skip at
     * 1,000,000 and an interval of 86,400,000, the offer opens after 87,400,000. Unknown types
     * return false.
     */
    fun canShowType(type: String, reason: String? = null) =
        canShowOffers &&
        (reason?.let { !it.startsWith(UPGRADE_REASON_TIMED_OFFER) || userPrefs.readBoolean("prefsKeyOfferDiscount") } ?: true) &&
        isEligibleForDiscount &&
        type in types && when (type) {
            "credits" -> canBuyCredits && System.currentTimeMillis() > userPrefs.readLong("prefsKeyLastSkippedLimitedOffer") + intervalMs
            "upgrade", "upgradeScrollable" -> System.currentTimeMillis() > userPrefs.readLong("prefsKeyLastSkippedLimitedOffer") + intervalMs && (retentionOffer || !hasPaidSubscription())
            else -> false
        }

    /**
     * @param baseReason Used for the `argReason` extra of the screen opened by this method, followed by " credits" for
     * [CreditOfferActivity] and by " upgrade " or " upgradeScrollable " and the [period] for the upgrade screens.
     *
     * @return true if the context and the user met the criteria to show an offer and an offer screen was opened, false
     * otherwise.
     */
    fun show(
        context: Context?,
        baseReason: String = UPGRADE_REASON_TIMED_OFFER,
        requestCode: Int = 1122,
        type: String? = null,
        purchasesToReplace: List<Purchase>? = null
    ): Boolean = synchronized(Companion) {
        // Captured once so the delayed removal clears the flag in the same preferences object that
        // set it.
        val prefs = userPrefs

        // Gate shared by all three screens: an app-package context that does not block offers or
        // sign-in or feedback screens, an `Iab` context only before any repeat, and a live
        // activity unless the API level is at most 28. No discount may be in progress, and no
        // screen may have opened in the last five seconds.
        if (context != null &&
            context.javaClass.name.startsWith("com.dorderio") &&
            context !is BlocksLimitedOffer && (
                context !is Iab ||
                prefs.readInt("prefsKeyLimitedOfferRepeat") <= 0
            ) && context !is SignIn && context !is MaoniActivity &&
            (activityCount != 0 || Build.VERSION.SDK_INT <= 28) &&
            canShowOffers &&
            !prefs.readBoolean("prefsKeyOfferingDiscount") &&
            (!baseReason.startsWith(UPGRADE_REASON_TIMED_OFFER) || prefs.readBoolean("prefsKeyOfferDiscount")) &&
            !prefs.readBoolean("prefsKeyBlockShowingDiscount")
        ) {
            // The scrollable screen is tried first when no type or that type was asked for and a
            // scrollable flag or override is on. Otherwise types "upgradeScrollable" still reach
            // the next branch, because "upgrade" is a substring of it.
            if ((type?.let { it == "upgradeScrollable" } ?: true) &&
                (hasScrollableUpgradeFlag || hasScrollableUpgradeOverride) &&
                "upgradeScrollable" in types &&
                canShowType("upgradeScrollable", baseReason)
            ) {
                // A non-timed reason sets the discount flag itself, so later timed-offer calls can
                // pass and type-less availability checks become false.
                if (!baseReason.startsWith(UPGRADE_REASON_TIMED_OFFER))
                    prefs.put("prefsKeyOfferDiscount", true)

                // Set before launching so a second `show` during the next five seconds fails the
                // gate above.
                prefs.put("prefsKeyBlockShowingDiscount", true)

                // For example, "Timed offer" with period "annual" gives the reason "Timed offer
                // upgradeScrollable annual". A null `purchasesToReplace` puts a null extra.
                val intent = context.createIntent(
                    ScrollableUpgradeOfferActivity::class.java,
                    "argReason" to "$baseReason upgradeScrollable $period",
                    "OFFER" to toJson(),
                    "PURCHASES_TO_REPLACE" to purchasesToReplace?.toJson(object : TypeToken<List<Purchase>>() {})
                )

                // A non-activity context needs a new task to start an activity. A
                // `SubscriptionIab` screen is finished once the offer is started from the main
                // activity, or right after starting it directly. Other activities get a result
                // under `requestCode`.
                if (context !is Activity) {
                    context.startActivity(intent.newTask())
                } else if (context is SubscriptionIab) {
                    context.mainActivity?.startActivityThen(intent) { context.finish() } ?: run {
                        context.startActivity(intent)
                        context.finish()
                    }
                } else {
                    context.startActivityForResult(intent, requestCode)
                }

                // Allows offers to be shown again after a few seconds
                runDelayed(5000L) { synchronized(Companion) { prefs.removeKey("prefsKeyBlockShowingDiscount") } }
                true
            } else if ((type?.let { it == "upgrade" } ?: true) &&
                "upgrade" in types &&
                canShowType("upgrade", baseReason)
            ) {
                if (!baseReason.startsWith(UPGRADE_REASON_TIMED_OFFER))
                    prefs.put("prefsKeyOfferDiscount", true)

                prefs.put("prefsKeyBlockShowingDiscount", true)

                // Same flow as the scrollable screen, with the reason suffix " upgrade " plus the
                // period.
                val intent = context.createIntent(
                    UpgradeOfferActivity::class.java,
                    "argReason" to "$baseReason upgrade $period",
                    "OFFER" to toJson(),
                    "PURCHASES_TO_REPLACE" to purchasesToReplace?.toJson(object : TypeToken<List<Purchase>>() {})
                )

                if (context !is Activity) {
                    context.startActivity(intent.newTask())
                } else if (context is SubscriptionIab) {
                    context.mainActivity?.startActivityThen(intent) { context.finish() } ?: run {
                        context.startActivity(intent)
                        context.finish()
                    }
                } else {
                    context.startActivityForResult(intent, requestCode)
                }

                // The removal takes the same lock as `show`, so it cannot clear the flag in the
                // middle of a running check.
                runDelayed(5000L) { synchronized(Companion) { prefs.removeKey("prefsKeyBlockShowingDiscount") } }
                true
            } else if ((type?.let { it == "credits" } ?: true) &&
                "credits" in types &&
                canShowType("credits", baseReason) &&
                (type == "credits" || baseReason.startsWith(UPGRADE_REASON_TIMED_OFFER) || baseReason == "Pick premium template" || baseReason == "Import PDF" || baseReason.startsWith("Use paid"))
            ) {
                // Credits are offered only for an explicit "credits" type, a timed-offer reason,
                // or the listed premium-feature reasons; other reasons fall through to false.
                if (!baseReason.startsWith(UPGRADE_REASON_TIMED_OFFER))
                    userPrefs.put("prefsKeyOfferDiscount", true)

                prefs.put("prefsKeyBlockShowingDiscount", true)

                // The credits screen gets no period and no purchases to replace, so a timed offer
                // gives the reason "Timed offer credits".
                val intent = context.createIntent(
                    CreditOfferActivity::class.java,
                    "argReason" to "$baseReason credits",
                    "OFFER" to toJson()
                )

                // Here a `CreditsIab` screen, not a `SubscriptionIab` one, is the one finished
                // after the offer starts.
                if (context !is Activity) {
                    context.startActivity(intent.newTask())
                } else if (context is CreditsIab) {
                    context.mainActivity?.startActivityThen(intent) { context.finish() } ?: run {
                        context.startActivity(intent)
                        context.finish()
                    }
                } else {
                    context.startActivityForResult(intent, requestCode)
                }

                runDelayed(5000L) { synchronized(Companion) { prefs.removeKey("prefsKeyBlockShowingDiscount") } }
                true
            } else
                false
        } else
            false
    }
}
