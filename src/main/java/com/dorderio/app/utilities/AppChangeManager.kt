/*
 * Drives a screen announcing that the current app is being retired and steering the user to the
 * replacement app, a discount offer or a project transfer. Implementers supply the hosting
 * ToolbarActivity, a sourcePath label and optional views. setupSunsetScreen fills and wires those views,
 * and applyTransferOnlyLayout and onEventMainThread refresh them when transfer or unlock state changes. Most
 * clicks go through openSunsetPath, which opens the offer flow while an offer exists and no
 * account or transfer is done, and otherwise opens the target app at a path. Shared flags such as
 * accountCreated, transferCompleted and stripeDiscountOffer decide every text and visibility
 * choice.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.CommandEvent
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getPluralString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.destinationParamsToUrlPart
import com.dorderio.core.util.replaceHeaderLinksWithHtml
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface AppChangeManager {
    val toolbarActivity: ToolbarActivity?

    val app: App
        get() = if (appVariant == "logo") App.FLUER_LOGO else App.FLUER

    /**
     * Prefix for analytics paths and app paths; a suffix is appended after a space, and the space
     * later becomes an underscore when opened.
     */
    val sourcePath: String

    /**
     * All views are nullable, so each step that touches a missing view is skipped.
     */
    val descriptionView: TextView?
    val offerView: TextView?
    val accessView: TextView?
    val transferView: TextView?
    val downloadView: View?
    val createAccountView: TextView?
    val offerButton: Button?

    private fun openAppPathWithSuffix(suffix: String) {
        toolbarActivity?.let {
            // With a sourcePath of "Sunset" and a suffix of "Main Description", the path is
            // "Sunset Main Description", which openSunsetPath may turn into
            // "Sunset_Main_Description".
            val fullPath = "$sourcePath $suffix"
            it.openSunsetPath(fullPath)
        }
    }

    private fun onDownloadClicked() {
        Analytics.track(
            "sunset download clicked",
            mapOf("path" to "$sourcePath Download")
        )
        toolbarActivity?.let {
            it.openSunsetPath("$sourcePath Download")
        }
    }

    /**
     * Returns an empty string when there is no expiry date or it fails to parse.
     */
    fun getDaysLeftText(): String {
        val expiryStr = subscriptionExpiryDate ?: return ""
        val expiryDate = DateSerialization.dateFormatter.parse(expiryStr) ?: return ""
        val nowUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
        // Both values are epoch milliseconds, so the UTC calendar does not shift the difference.
        val millisLeft = expiryDate.time - nowUtc

        return when {
            millisLeft <= 0 -> getStringResource(R.string.zero_days_left)
            // Integer division truncates, so 2.5 days (216,000,000 ms) shows the plural for 2;
            // anything above zero but under one day falls to the else branch and shows the
            // zero-days text.
            millisLeft >= 24 * 60 * 60 * 1000 -> getPluralString(
                R.plurals.p_days,
                (millisLeft / (24 * 60 * 60 * 1000)).toInt()
            )
            else -> getStringResource(R.string.zero_days_left)
        }
    }

    private fun Activity.notifyAccountReady(onSuccess: () -> Unit) {
        toast(this, R.string.youll_be_notified_once_your_account_is_ready)
        onSuccess()
    }

    /**
     * Only a ToolbarActivity receiver can show the dialog; on any other Activity nothing happens
     * and onSuccess is never called.
     */
    private fun Activity.requestTransferConfirmation(
        source: String,
        sourceUserId: String,
        onSuccess: () -> Unit,
        originalRequesterId: String
    ) {
        (this as? ToolbarActivity)?.let {
            it.showTransferConfirmationDialog(source, sourceUserId, originalRequesterId) {
                // If confirmed, send transfer data and run onSuccess callback
                sendTransferDataToTargetApp(source, sourceUserId)
                onSuccess()
            }
        }
    }

    private fun Activity.requestSupportTransfer(
        source: String,
        sourceUserId: String,
        onSuccess: () -> Unit
    ) {
        (this as? ToolbarActivity)?.let {
            it.showSupportDialog(source, sourceUserId) {
                sendTransferDataToTargetApp(source, sourceUserId)
                onSuccess()
            }
        }
    }

    /**
     * Does nothing unless the user is signed in with a permanent account and has a non-empty
     * userId.
     */
    fun Activity.sendTransferProjectTicket(
        app: String = "dorderioLogo",
        userId: String = com.dorderio.app.utilities.userId,
        onSuccess: () -> Unit = {}
    ) {
        if (isSignedIn() && !isTemporaryAccount && userId.isNotEmpty()) {
            // The three callbacks lead, in order, to a toast that the account will be ready, a
            // confirmation dialog that receives the original requester's id, and a support dialog.
            fetchCheckSourceUserExists(app, userId,
                { notifyAccountReady(onSuccess) },
                { originalRequesterId -> requestTransferConfirmation(app, userId, onSuccess, originalRequesterId) },
                { requestSupportTransfer(app, userId, onSuccess) }
            )
        }
    }

    private fun Activity.sendTransferDataToTargetApp(source: String = "dorderioLogo", sourceUserId: String = com.dorderio.app.utilities.userId) {
        val targetAppHost = app.deepLinkHost
        // The deep link carries the source app and source user id as query parameters to the host
        // of the current app value.
        val uri = "dorderio.apps://$targetAppHost/transfer_completed?source_app=$source&source_user_id=$sourceUserId"
        val intent = Intent(Intent.ACTION_VIEW, uri.toUri())

        // Runs on the toolbar activity's lifecycleScope, so it stops with that activity and does
        // nothing if there is none.
        toolbarActivity?.lifecycleScope?.launch {
            // The activity lookup runs on the background dispatcher, and the intent starts only if
            // some activity can handle it; otherwise the transfer link is silently dropped.
            val canHandle = withContext(backgroundDispatcher) {
                intent.resolveActivity(packageManager) != null
            }
            if (canHandle) startActivity(intent)
        }
    }

    /**
     * Uses month-name formatting in the default locale, then rewrites the standalone one- or
     * two-digit day, so a date in March 3 becomes "March 3rd".
     */
    private fun formatExpiryDate(): String {
        val expiry = subscriptionExpiryDate ?: return ""
        val date = DateSerialization.dateFormatter.parse(expiry) ?: return ""
        // Append an English ordinal suffix to the day of month
        return SimpleDateFormat("MMMM d", Locale.getDefault())
            .format(date)
            .replace(Regex("\\b(\\d{1,2})\\b")) { match ->
                val day = match.value.toInt()
                val suffix = getOrdinalSuffix(day)
                "$day$suffix"
            }
    }

    private fun getOrdinalSuffix(day: Int): String {
        // 11, 12 and 13 must be checked before the last digit, or they would become 11st, 12nd and
        // 13rd.
        if (day in 11..13) return "th"
        // Examples: 1 and 21 give "st", 22 gives "nd", 23 gives "rd", and 24 gives "th".
        return when (day % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }

    /**
     * An offer counts only when the discount is present and non-zero and a plan id is set.
     */
    fun hasOfferAvailable(): Boolean {
        if (stripeDiscountOffer != null) {
            if (stripeDiscountOffer != 0) {
                val planId = stripeDiscountPlan
                return planId != null
            }
        }

        return false
    }

    fun setupSunsetScreen(savedInstanceState: Bundle?) {

        Analytics.track("show sunset screen", mapOf("app" to "dorderioLogo", "user_id" to userId
        ))

        // Access / Projects text
        accessView?.apply {
            text = getStringResource(R.string.if_youd_like_to_access_your_current_projects_simply_open_the_dorderio_app_etc).replaceHeaderLinksWithHtml()

            setOnClickListener { openDorderioProjects() }
        }

        // Account Message
        createAccountView?.apply {
            // Promises a discounted account only while an offer exists; otherwise it uses the
            // plain sign-up message.
            text = if (hasOfferAvailable())
                getStringResource(R.string.create_your_account_to_etc_now_at_a_fraction_of_the_price)
            else
                getStringResource(R.string.create_an_account_to_get_started_etc)

        }

        descriptionView?.apply {
            text = getFormattedString(
                R.string.as_of_s1_we_will_be_discontinuing_the_s2_app_switch_to_etc_s3,
                formatExpiryDate(),
                AppInfo.fluerUrl(),
                if (appVariant == "logo") AppInfo.appTitle() else getStringResource(R.string.fluer_title)
            ).replaceHeaderLinksWithHtml()
            setOnClickListener { openAppPathWithSuffix("Main Description") }
        }

        // Runs before the offer view is set, so transfer text and offer visibility are settled in
        // the same pass.
        onTransferViewUpdate()

        // Offer description
        offerView?.apply {
            if (!transferCompleted && !accountCreated && hasOfferAvailable()) {
                // The non-null assertion below relies on hasOfferAvailable having just confirmed
                // that this value is non-null and non-zero.
                val discount = stripeDiscountOffer

                text = getFormattedString(
                    R.string.tap_get_the_offer_for_d1_off_the_s2_plan,
                    discount!!,
                    getStringResource(R.string.ai_pro),
                ).replaceHeaderLinksWithHtml()

                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        // Get offer button
        offerButton?.visibility = if (transferCompleted) View.GONE else View.VISIBLE

        // Shows "get the offer" under the same conditions openSunsetPath uses for the offer flow;
        // otherwise the label invites the user to try the target app by its display name.
        offerButton?.text =
            if (hasOfferAvailable() && !accountCreated && !transferCompleted) {
                getStringResource(R.string.get_the_offer)
            } else {
                getFormattedString(R.string.try_s, app.displayName())
            }

        offerButton?.setOnClickListener { onGetOfferClicked() }

        downloadView?.setOnClickListener { onDownloadClicked() }
    }

    /**
     * After a completed transfer, switches to the plain sign-up message and hides the offer text
     * and button, the same steps used for the pro-unlocked event.
     */
    fun applyTransferOnlyLayout() {
        if (transferCompleted) {
            createAccountView?.visibility = View.VISIBLE
            createAccountView?.text = getStringResource(R.string.create_an_account_to_get_started_etc)

            onTransferViewUpdate()
            offerView?.visibility = View.GONE
            offerButton?.visibility = View.GONE
        }
    }

    /**
     * Returns null, and starts nothing, when there is no toolbar activity.
     */
    fun Activity.handleOfferClicked(reason: String): Job? {
        val lifecycleScope = toolbarActivity?.lifecycleScope ?: return null
        return lifecycleScope.launch {
            // A plan id containing "monthly" selects "pro_plus_monthly_discount"; any other id, or
            // no id, selects "pro_plus_discount".
            val planId = stripeDiscountPlan?.let { originalPlanId ->
                if (originalPlanId.contains("monthly")) "pro_plus_monthly_discount" else "pro_plus_discount"
            } ?: "pro_plus_discount"
            Analytics.track("sunset redirect to offer", mapOf("reason" to reason))
            val appInstalled = app.isInstalled(this@handleOfferClicked)

            // An installed target app opens at its upgrade destination with the reason and flow;
            // otherwise a pricing web page opens with the same values, and spaces in that URL
            // become underscores.
            if (appInstalled) {
                // Target app can be opened
                this@handleOfferClicked.openApp(
                    app,
                    "/${destinationParamsToUrlPart(RedirectTarget.UPGRADE)}/$reason?flow=$planId&source_app=dorderioLogo&source_user_id=${com.dorderio.app.utilities.userId}",
                    false
                )
            } else {
                // Otherwise open the pricing page
                val url = "https://pricing.example/pricing/?upgrade&flow=$planId&reason=$reason&source_app=dorderioLogo&source_user_id=${com.dorderio.app.utilities.userId}"
                    .replace(" ", "_")
                this@handleOfferClicked.openUrl(app.label, reason, url)
            }
        }
    }

    fun Activity.openSunsetPath(path: String) {
        // Uses the same three-part condition as the offer button, so a click goes wherever the
        // button label suggests.
        if (hasOfferAvailable() && !accountCreated && !transferCompleted) {
            handleOfferClicked(path)
        } else {
            openApp(app, inNewTask = false, pathAfterDomain = path.replace(" ", "_"))
        }
    }

    private fun onTransferViewUpdate() {
        val transferText = transferView ?: return
        // && binds tighter than ||, so the view shows for a signed-in permanent account or
        // whenever isTransferAvailable is true.
        val canTransfer = isSignedIn() && !isTemporaryAccount || isTransferAvailable

        if (canTransfer) {
            transferText.apply {
                text = getStringResource(
                    when {
                        accountCreated ->
                            R.string.transferring_projects_etc

                        transferCompleted ->
                            R.string.if_youd_like_to_transfer_your_current_projects_etc_contact_us

                        else ->
                            R.string.if_youd_like_to_transfer_your_current_projects_etc_details_here
                    }
                ).replaceHeaderLinksWithHtml()

                setOnClickListener { onTransferProjectClicked() }
                visibility = View.VISIBLE
            }
        } else {
            transferText.visibility = View.GONE
        }
    }

    private fun onTransferProjectClicked() {
        // Once an account exists the transfer dialog is never shown again.
        if (accountCreated) return

        toolbarActivity?.show(DialogScreen.TRANSFER_PROJECT)
    }

    /**
     * Only these two commands change the screen; any other command is ignored.
     */
    fun onEventMainThread(event: CommandEvent) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> {
                // Hide offer UI
                createAccountView?.visibility = View.VISIBLE
                createAccountView?.text = getStringResource(R.string.create_an_account_to_get_started_etc)
                onTransferViewUpdate()

                offerView?.visibility = View.GONE
                offerButton?.visibility = View.GONE
            }

            "cmdNotifyProjectTransferSuccessful" -> {
                // Changes only the text, leaving the view's visibility and click listener as they
                // were.
                transferView?.text = getStringResource(R.string.transferring_projects_etc).replaceHeaderLinksWithHtml()
            }

        }
    }

    private fun openDorderioProjects() {
        Analytics.track("sunset redirect to Dorderio", mapOf("app" to "dorderioLogo", "user_id" to userId))

        val activity = toolbarActivity
        activity.openApp(App.DORDERIO, "tab/projects")
    }

    /**
     * Does nothing without a toolbar activity, although the analytics event is still sent.
     */
    private fun onGetOfferClicked() {
        Analytics.track("sunset offer clicked", mapOf("path" to "$sourcePath Get Offer"))

        val activity = toolbarActivity

        if (activity != null) {
            activity.openSunsetPath("$sourcePath Get Offer")
        }
    }
}
