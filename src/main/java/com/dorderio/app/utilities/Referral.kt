/*
 * Shows a bottom-sheet dialog that invites the user to share a referral message, either for AI
 * credits or to unlock a single export. The message shown is an AI-rewritten text or the default
 * string, followed by hashtags. Tapping share builds a system chooser that leaves out blacklisted
 * packages. The fragment's lifecycle callbacks then track the round trip to the other app: onStop
 * marks that an external app opened, and onResume treats coming back as a sent referral. It then
 * either grants the unlock and dismisses, or confirms the referral with the server through
 * confirmReferral, which retries or explains failures in alerts.
 */
package com.dorderio.app.utilities

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LabeledIntent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.model.CommandEvent
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.firestarterTimestamp
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.app.network.model.ServerResult
import com.dorderio.app.network.showFirestarter
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.base.colorToHexRgb
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatIntWithSeparators
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getPluralString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.args
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.bottomSheetBehaviorOf
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.dialogId
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.fragmentTitle
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import com.dorderio.core.util.logException
import com.dorderio.core.util.toStringList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

class Referral : DialogScreenFragment() {
    companion object {
        /**
         * Bundle keys under which the three pieces of share state survive recreation, so a
         * rotation while the chooser is open does not lose the pending share.
         */
        const val KEY_WAITING_FOR_ACTIVITY_RESULT = "WAITING_FOR_ACTIVITY_RESULT"
        const val KEY_OPENED_EXTERNAL_APP = "OPENED_EXTERNAL_APP"
        const val KEY_GENERATED_MESSAGE = "GENERATED_MESSAGE"
    }

    override fun getLayoutId(): Int
        = R.layout.dialog_referral
    override fun getName(): String
        = "Referral"

    override val type: Type
        get() = Type.SHEET

    /**
     * Views are looked up through ViewProperty against this fragment, so they are only usable once
     * the view exists, from onCreateView onward.
     */
    private val messageView: TextView by ViewProperty<TextView>(this, R.id.tvMessage)

    val regenerateButton: View by ViewProperty<View>(this, R.id.bRegenerate)

    val progressBubble: View by ViewProperty<View>(this, R.id.progressBubble)

    /**
     * Null means no AI rewrite yet, and every reader then falls back to the default sharing text.
     */
    private var generatedMessage: String? = null
    /**
     * Set from the share tap until the chooser reports back, and also blocks repeated taps on the
     * share button.
     */
    private var waitingForActivityResult = false
    /**
     * Set in onStop while a share is pending, and consumed in onResume as evidence that the user
     * went to another app.
     */
    private var openedExternalApp = false
    /**
     * True only after the export unlock is granted, so onDismiss can tell a granted unlock from a
     * cancelled one.
     */
    private var unlocked = false
    private lateinit var reason: String
    private lateinit var unlockFeature: String
    private lateinit var hashtags: String

    /**
     * Restores state from the bundle; the argReason argument is required and throws if missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        reason = args.getString("argReason")!!
        // Only reasons starting with "Download", in any case, unlock a feature ("export"); any
        // other reason leaves it empty, which selects the credit-earning referral flow throughout.
        unlockFeature = if (reason.startsWith("Download", ignoreCase = true)) "export" else ""
        hashtags = "#" + getStringResource(R.string.hashtag) + " #AIpower " + getStringResource(R.string.www_app_com).removePrefix("www.")
        generatedMessage = savedInstanceState?.getString(KEY_GENERATED_MESSAGE)
        // Comparing with true turns a null bundle into false for both flags.
        waitingForActivityResult = savedInstanceState?.getBoolean(KEY_WAITING_FOR_ACTIVITY_RESULT) == true
        openedExternalApp = savedInstanceState?.getBoolean(KEY_OPENED_EXTERNAL_APP) == true

        if (savedInstanceState == null)
            // Logged only on first creation, not when the fragment is recreated from saved state.
            Analytics.track("Referral offered", mapOf("reason" to reason))
    }

    override fun onResume() {
        super.onResume()

        // Returning with openedExternalApp set is taken as proof that a share went out, since no
        // result from the target app is inspected.
        if (openedExternalApp) {
            lifecycleScope.launch {
                // Short wait, then the flag and isResumed are checked again; if the fragment left
                // the foreground meanwhile, nothing is counted.
                delay(500)

                if (openedExternalApp && isResumed) {
                    // Cleared first so a later resume cannot count the same share twice.
                    openedExternalApp = false

                    Analytics.track("Referral sent", mapOf("reason" to reason))

                    if (unlockFeature.isNotEmpty()) {
                        // Export flow: the unlock is recorded and the listener is notified with
                        // this dialog's id before dismissing, so onDismiss sees unlocked as true
                        // and posts no cancellation.
                        setSharingUnlock("sharing_unlock", true)
                        unlocked = true
                        if (unlockFeature.isNotEmpty())
                            CommandEvent("cmdNotifySharedLove", dialogId.toInt()).post()
                        dismiss()
                    } else {
                        // Credit flow: the server must confirm the share before credits are
                        // awarded.
                        confirmReferral()
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_WAITING_FOR_ACTIVITY_RESULT, waitingForActivityResult)
        outState.putBoolean(KEY_OPENED_EXTERNAL_APP, openedExternalApp)
        generatedMessage?.let { outState.putString(KEY_GENERATED_MESSAGE, it) }
    }

    override fun onStop() {
        // Leaving the screen while the chooser is pending is what marks an external app as opened;
        // the flag is only set here, never from the chooser result.
        if (waitingForActivityResult)
            openedExternalApp = true

        super.onStop()
    }

    override fun onDismiss() {
        // Tells the caller the unlock was declined whenever an export unlock was offered but not
        // granted.
        if (!unlocked)
            if (unlockFeature.isNotEmpty())
                CommandEvent("cmdShareLoveCancelled", dialogId.toInt()).post()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(savedInstanceState: Bundle?) {
        // Opens the sheet fully and skips the half-collapsed state when it is dragged down.
        view?.bottomSheetBehaviorOf()?.skipCollapsed = true

        // For example, 50 credits per referral and 10 links per month would show a badge of "500
        // <app name> AI credits".
        val aiCreditsPerReferral = aiCreditsPerReferral()
        val referralLinksPerMonth = referralLinksPerMonth()

        // Description

        val tvUnlockDescription = requireView().findViewById<TextView>(R.id.tvUnlockDescription).apply {
            text = getPluralString(R.plurals.p_you_will_get_credit_etc_share_up_to_d_referral_links_per_month, referralLinksPerMonth)
        }

        // Base credits
        requireView().findViewById<TextView>(R.id.tvBadge).text = if (unlockFeature == "export") {
            // For the export unlock, the badge shows the fragment title and falls back to the
            // generic export label.
            fragmentTitle ?: getStringResource(R.string.export)
        } else {
            "${(aiCreditsPerReferral * referralLinksPerMonth).formatIntWithSeparators()} ${AppInfo.appName()} ${getStringResource(R.string.ai_credits)}"
        }

        // Subtitle (credits per referral)
        requireView().findViewById<TextView>(R.id.tvSubtitle).text = if (unlockFeature == "export") {
            getStringResource(R.string.download_for_free)
        } else {
            getFormattedString(R.string.get_d_ai_credits_each, aiCreditsPerReferral)
        }

        // Hide the "more credits" text element when a single feature gets unlocked
        if (unlockFeature.isNotEmpty()) {
            val tvMoreCredit = requireView().findViewById<View>(R.id.tvMoreCredit)

            requireView().findViewById<View>(R.id.tvUnlockTitle).apply {
                val lp = layoutParams as ConstraintLayout.LayoutParams
                // Since tvMoreCredit is hidden, the unlock title moves below the subtitle and
                // copies tvMoreCredit's top margin, or 40 dp if that view has no margin params.
                lp.topMargin = (tvMoreCredit.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 40.dpToPx()
                lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                lp.topToBottom = R.id.tvSubtitle
                lp.topToTop = ConstraintLayout.LayoutParams.UNSET
                lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                lp.endToStart = ConstraintLayout.LayoutParams.UNSET
                layoutParams = lp
            }

            tvMoreCredit.isVisible = false
        } else {
            requireView().findViewById<TextView>(R.id.tvMoreCredit).text = getFormattedString(R.string.plus_d_credits, aiCreditsPerReferral)
        }

        // More description
        tvUnlockDescription.text = if (unlockFeature == "export") {
            getStringResource(R.string.download_for_free_just_this_once_q_etc)
        } else {
            getPluralString(R.plurals.p_you_will_get_credit_etc_share_up_to_d_referral_links_per_month, referralLinksPerMonth)
        }

        // Offer title
        requireView().findViewById<TextView>(R.id.tvOfferTitle).text = if (unlockFeature == "export") {
            getStringResource(R.string.download_for_free)
        } else {
            getFormattedString(R.string.enjoy_all_the_ai_features_and_make_the_most_of_your_s_experience, AppInfo.appName())
        }

        // Shows the current message, restored or default, before any rewrite is requested.
        updateMessage()

        regenerateButton.setOnClickListener {
            // A visible progress bubble marks a rewrite in flight, so taps during a request are
            // ignored.
            if (progressBubble.visibility != View.VISIBLE) {
                progressBubble.visibility = View.VISIBLE
                lifecycleScope.launch {
                    val repository = Dorderio.repository
                    val promotionStuff = AppInfo.appName()
                    // An earlier rewrite is reused as the base only if it still contains the app
                    // name; otherwise the default sharing text is rewritten.
                    val textToRewrite = generatedMessage?.takeIf { it.contains(AppInfo.appName()) } ?: getStringResource(R.string.fluer_sharing_text)
                    val response = repository.generateText(
                        "Rewrite the following promotional referral message for the $promotionStuff AI powered app without translating it to English and without wrapping it in new text. Be creative about it, add more relevant marketing text, improve existing text to make it optimal for converting people to install the app. Shorten the result to 250 characters, deleting any sections that are least important. \n" + textToRewrite
                    )
                    if (response.success) {
                        generatedMessage = response.message
                        updateMessage()
                    } else {
                        // 402 and 403 mean no credits are left for rewriting, so the button is
                        // hidden for the rest of this view's life; other failures keep it usable.
                        if (response.code.isNetworkError())
                            toast(R.string.please_check_your_connection)
                        else if (response.code == 402 || response.code == 403) {
                            regenerateButton.isVisible = false
                            toast(R.string.you_dont_have_enough_credits)
                        } else
                            showGenericError()
                    }
                    // Runs on every outcome, which re-arms the button.
                    progressBubble.isVisible = false
                }
            }
        }

        requireView().findViewById<View>(R.id.bShare).setOnClickListener {
            // Ignores taps while a chooser is already pending.
            if (waitingForActivityResult) return@setOnClickListener
            waitingForActivityResult = true

            val generatedMessage = generatedMessage ?: getStringResource(R.string.fluer_sharing_text)
            val sharingIntro = "$generatedMessage $hashtags"

            lifecycleScope.launch {
                if (!Dorderio.configRepository.checkConnectionAndAct()) {
                    // With no connection the pending flag is reset so the user can tap again.
                    waitingForActivityResult = false
                    return@launch
                }

                // The text is also copied to the clipboard, so it can be pasted into a target app
                // that drops EXTRA_TEXT.
                activity?.copyToClipboard(sharingIntro, R.string.text_copied_to_clipboard, R.string.error)

                val sendIntent = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(
                        Intent.EXTRA_SUBJECT,
                        getStringResource(R.string.your_invitation_to_join_dorderio)
                            .replace("Acme", AppInfo.appName())
                    )
                    .putExtra(Intent.EXTRA_TEXT, sharingIntro)
                // Blacklist entries match as substrings: an entry "foo" would exclude
                // "com.foo.app".
                val blacklist = Dorderio.config?.optJSONArray("blacklist_app_sharing_package_names")?.toStringList() ?: emptyList()
                // The package query runs off the main thread; the block yields a chooser intent or
                // null when the activity or its package manager is gone.
                withContext(backgroundDispatcher) {
                    activity?.packageManager?.queryIntentActivities(sendIntent, 0)?.let { resInfo ->
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            // Older chooser: offer every app that is not blacklisted as an explicit target
                            resInfo.asSequence()
                                .filter { resolveInfo -> blacklist.none { resolveInfo.activityInfo.packageName.contains(it) } }
                                .map { resolveInfo ->
                                    val packageName = resolveInfo.activityInfo.packageName
                                    // Each target gets its own explicit copy of the send intent,
                                    // bound to one package and activity.
                                    val targetIntent = Intent(sendIntent)
                                    targetIntent.setPackage(packageName)
                                    targetIntent.component = ComponentName(packageName, resolveInfo.activityInfo.name)
                                    // Uses the app's label resource when it has one, otherwise its
                                    // plain label and icon.
                                    if (resolveInfo.labelRes != 0)
                                        LabeledIntent(targetIntent, packageName, resolveInfo.labelRes, resolveInfo.iconResource)
                                    else
                                        LabeledIntent(targetIntent, packageName, resolveInfo.nonLocalizedLabel, resolveInfo.icon)
                                }
                                .toList()
                                .toTypedArray()
                                .let { initialIntents ->
                                    if (initialIntents.size > 1)
                                        // Two or more targets: a chooser built on the first one,
                                        // with all targets passed as initial intents. One target
                                        // is launched directly; none falls back to the plain send
                                        // intent.
                                        Intent.createChooser(initialIntents[0], getStringResource(R.string.complete_action_using))
                                            .putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
                                    else
                                        initialIntents.firstOrNull() ?: sendIntent
                                }
                        } else {
                            // Newer chooser: exclude the blacklisted apps
                            resInfo.asSequence()
                                .filter { resolveInfo -> blacklist.any { resolveInfo.activityInfo.packageName.contains(it) } }
                                .map { resolveInfo -> ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name) }
                                .toList()
                                .toTypedArray()
                                .let { excludedComponentNames ->
                                    Intent.createChooser(sendIntent, getStringResource(R.string.complete_action_using))
                                        .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponentNames)
                                }
                        }
                    }
                }?.let { chooser ->
                    startActivityForResult(chooser, 9000)
                } ?: run {
                    // Reached when no chooser was built, so the pending flag is cleared instead of
                    // staying stuck.
                    waitingForActivityResult = false
                }
            }
        }

        lifecycleScope.launch {
            val referralStatus = Dorderio.repository.fetchReferralStatus()
            if (referralStatus is ServerResult.Success) {
                // A referral status below 1 hides the rewrite button; a failed fetch leaves it
                // visible.
                if (referralStatus.value.toInt() < 1)
                    regenerateButton.isVisible = false
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Matches the request code used when the chooser starts; any result, even cancel, ends the
        // pending state, but onStop may already have set openedExternalApp.
        if (requestCode == 9000) {
            waitingForActivityResult = false
        }
    }

    /**
     * Posts the share confirmation and handles each outcome. On success it opens the credit reward
     * screen. A limit response gets a notice. A stale 403 may go through the firestarter flow and
     * retry. Other failures get a retry alert that calls this method again when it is dismissed.
     */
    suspend fun confirmReferral() {
        val repository = Dorderio.repository
        val baseUrl = AppConfig.apiUrl
        val method = MethodType.POST
        val response = repository.api.request<JSONObject>(
            "business/user-referral/share",
            JSONObject().toJsonRequestBody(),
            Credentials.token(),
            method,
            baseUrl
        )

        // Only response.ok counts as confirmed; the response body is not read on success.
        val referralConfirmed = response.ok
        if (referralConfirmed) {
            Analytics.track("Referral confirmed", mapOf("reason" to reason))

            val aiCreditsPerReferral = aiCreditsPerReferral()
            // The reward screen receives the per-referral credit amount as its "item" extra.
            activity?.let { it.createIntent(CreditRewardActivity::class.java, "item" to aiCreditsPerReferral) }
                ?.let { startActivity(it) }
            return
        }

        // A 403 whose message mentions a limit means the monthly referral limit was hit
        val limitReached = if (response.code == 429) {
            // A 429 always counts as the monthly limit, whatever the body says.
            true
        } else if (response.code == 403) {
            val mentionsLimit = try {
                // Looks for " limit" with its leading space, so "Monthly limit reached" matches
                // but "unlimited" does not.
                response.data?.optStringOrNull("message")?.contains(" limit", ignoreCase = true)
            } catch (e: CancellationException) {
                // Coroutine cancellation is rethrown so it is not logged and swallowed like a
                // parse failure.
                throw e
            } catch (t: Throwable) {
                logException(6, t)
                null
            }
            mentionsLimit == true
        } else {
            false
        }

        if (limitReached) {
            alertCompat(R.string.thanks_for_sharing_youve_hit_your_monthly_limit_etc) {
                positiveButton {}
            }.showDialogWithButtonDescriptions()
            return
        }

        // A 403 triggers the firestarter only if at least 45 seconds have passed since
        // firestarterTimestamp; for example, 50,000 ms elapsed gives 50 seconds, which qualifies.
        if (response.code == 403 && ((System.currentTimeMillis() - firestarterTimestamp) / 1000L) >= 45L) {
            // Only an explicit confirmation (second is true) retries; in all other cases the
            // generic failure alert below follows.
            val confirmed = activity?.showFirestarter("business/user-referral/share")?.second == true
            if (confirmed) {
                confirmReferral()
                return
            }
        }

        // Defaults to retrying, so Retry and any other dismissal trigger a new attempt; only
        // Cancel or Contact turn it off.
        var retry = true

        alertCompat(
            if (response.networkError) getStringResource(R.string.please_check_your_internet_connection_and_try_again)
            else getFormattedString(R.string.please_try_again_later_or_contact_support_at_s, getStringResource(R.string.support_at_app_com))
        ) {
            positiveButton(R.string.retry) {}

            // Network errors offer Cancel; server errors offer contacting support instead.
            if (response.networkError) {
                negativeButton {
                    retry = false
                }
            } else {
                negativeButton(getFormattedString(R.string.contact_s, AppInfo.supportContact())) {
                    retry = false
                    activity?.contactSupport {
                        // The support request is tagged with the HTTP code, for example
                        // "referral_500".
                        it.put("reason", "referral_${response.code}")
                    }
                }
            }
        }.showDialogWithButtonDescriptions(feedback.button.contact.key)?.setOnDismissListener {
            // The retry starts from the dismiss listener, so the loop only ends on success, a
            // limit alert, or the user opting out.
            if (retry)
                lifecycleScope.launch {
                    confirmReferral()
                }
        }
    }

    @SuppressLint("SetTextI18n")
    fun updateMessage() {
        // The message is parsed as HTML, and the hashtags are wrapped in a font tag colored with
        // the fragment's accent color.
        messageView.text = "${generatedMessage ?: getStringResource(R.string.fluer_sharing_text)} <font color=\'${themeColor().colorToHexRgb()}\'>$hashtags</font>".toHtml()
    }

}
