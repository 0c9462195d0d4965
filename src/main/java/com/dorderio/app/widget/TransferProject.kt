package com.dorderio.app.widget

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.AppChangeManager
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.hasPaidSubscription
import com.dorderio.app.utilities.isEligibleForPayment
import com.dorderio.app.utilities.isEmailValidated
import com.dorderio.app.utilities.isPaidPlan
import com.dorderio.app.utilities.isTrialPlan
import com.dorderio.app.utilities.monthlyAiCredits
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.withActivityUpgrade
import com.dorderio.app.utilities.test.editProfile
import com.dorderio.app.utilities.test.settings
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.formatIntWithSeparators
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getPluralString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.resourceIdOf
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.base.string
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.clearError
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.dismissDialog
import com.dorderio.core.util.inflateView
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.setOnDoneAction
import com.dorderio.core.util.setTextChangedListener
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showError
import com.dorderio.core.util.textOf
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.toast
import com.dorderio.core.util.viewScope
import com.dorderio.logos.R
import kotlinx.coroutines.launch

/**
 * Bottom-sheet screen that guides a user through transferring a project. The submit button takes
 * the user to payment, to email validation or straight to sending the transfer ticket. The
 * view overrides expose the bound views to the inherited shared setup calls, such as
 * setupSunsetScreen and applyTransferOnlyLayout.
 */
class TransferProject : DialogScreenFragment(), AppChangeManager {
    override val descriptionView by ViewProperty<TextView>(this, R.id.tvDescription, true)
    override val createAccountView by ViewProperty<TextView>(this, R.id.tvCreateAccount, true)
    override val transferView by ViewProperty<TextView>(this, R.id.tvTransfer, true)
    override val accessView by ViewProperty<TextView>(this, R.id.tvDorderio, true)
    override val offerButton by ViewProperty<Button>(this, R.id.bGetOffer, true)
    override val downloadView by ViewProperty<Button>(this, R.id.bDownload, true)
    override val offerView by ViewProperty<TextView?>(this, R.id.tvOffer, true)
    /**
     * Shown in onStart only for users with no paid subscription and no trial, and only when an
     * offer is available.
     */
    val offerDivider: View? by ViewProperty<View>(this, R.id.vOffer, true)

    /**
     * Its click handler is set in onCreateView and decides between payment, validation and sending
     * the ticket.
     */
    val submitButton: View? by ViewProperty<View>(this, R.id.bSubmit, true)

    /**
     * Returned by getName as this screen's name.
     */
    private val title = "Transfer Project"
    override val type = DialogScreenFragment.Type.SHEET
    /**
     * The layout is chosen when the view is inflated, so paid and free users get different
     * layouts. Views that exist in only one layout resolve to null and are skipped by the ?. calls
     * below.
     */
    override fun getLayoutId(): Int {
        return if (hasPaidSubscription()) R.layout.dialog_transfer_projects_paid else R.layout.dialog_transfer_projects_free
    }

    /**
     * The shared sunset setup runs first, and then the texts specific to this screen are filled
     * in.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        setupSunsetScreen(savedInstanceState)

        // 1 until 5 gives i = 1..4, so tvStep1 to tvStep4 are looked up by id name, and an id that
        // is missing gives null and is skipped. Each step gets its number prefixed, so step 2
        // reading "Open app" becomes "2. Open app" before it is parsed as HTML.
        for (i in 1 until 5) {
            (view?.findViewById<View>("tvStep$i".resourceIdOf("id")) as? TextView)?.run {
                text = (
                    if (!hasPaidSubscription() && i == 1 && app == App.FLUER_LOGO)
                        "$i. $text".replace("ExampleApp", AppInfo.appName())
                    else
                        "$i. $text"
                ).toHtml()
            }
        }

        (view?.findViewById<View>(R.id.tvUpgradeCredit) as? TextView)?.run {
            // The monthly credit count is formatted with grouping separators, so 1000 shows as
            // 1,000 in a locale that uses commas.
            text = getFormattedString(R.string.s_ai_credits_per_month, monthlyAiCredits().formatIntWithSeparators())
        }

        (view?.findViewById<View>(R.id.tvOfferTitle) as? TextView)?.run {
            text = getFormattedString(R.string.limited_time_s_offer, app.displayName())
        }

        (view?.findViewById<View>(R.id.tvAiExperts) as? TextView)?.run {
            // Reads pricing.ai_experts from the remote config, and falls back to 7 when the config
            // or the key is absent.
            val aiExperts = Dorderio.config?.optJSONObject("pricing")?.optInt("ai_experts", 7) ?: 7
            // A positive count picks the plural string, while zero or a negative count shows the
            // mentor text instead.
            text = if (aiExperts > 0) getPluralString(R.plurals.p_ai_experts_at_your_service, aiExperts) else getStringResource(R.string.ai_marketing_and_design_mentor)
        }

        submitButton?.setOnClickListener {
            // The order matters. Unpaid users who can pay go to payment first, and otherwise an
            // unvalidated email goes to validation. Only when both checks pass is the ticket sent
            // and the sheet closed.
            when {
                !isPaidPlan() && isEligibleForPayment() -> activity?.showPaymentDialog()
                !isEmailValidated() -> handleValidation()
                else -> {
                    activity?.sendTransferProjectTicket {
                        dismiss()
                    }
                }
            }
        }

        downloadView?.text = getFormattedString(R.string.explore_s, app.displayName())
    }

    override fun onStart() {
        super.onStart()
        applyTransferOnlyLayout()

        // Recomputed on every start, so a change in subscription state shows up when the user
        // comes back to the screen.
        offerDivider?.isVisible = !hasPaidSubscription() && !isTrialPlan() && hasOfferAvailable()

        view?.findViewById<View>(R.id.tvUpgradeFeaturesTitle)
            ?.isVisible = !hasPaidSubscription() && !isTrialPlan()
    }
    /**
     * Runs in the view's scope and stops if the fragment is no longer alive. It builds the code
     * dialog, requests a code at once and then wires the dialog's buttons.
     */
    fun handleValidation() = viewScope.launch {
        if (!isAlive) return@launch

        val layout = inflateView(R.layout.dialog_email_validation_code)
        val etCode = layout.findViewById<TextView>(R.id.etCode)

        // Only the code field is used here, so the password field is hidden.
        layout.findViewById<View>(R.id.tilPassword).isVisible = false
        editProfile.textField.code.set(etCode)

        val email = sharedPrefs().string("user_email")
        val progressBar = layout.findViewById<View>(R.id.progressMain)
        // The empty button handlers here are replaced after the dialog is shown by listeners set
        // directly on the buttons. This keeps the dialog open after each tap.
        val alertDialog = createAlert(
            title = getStringResource(R.string.validate_your_email),
            views = layout,
            message = getFormattedString(R.string.to_proceed_check_mailbox_for_s_and_validate, "noreply@email.example").toHtml()
        ) {
            positiveButton(R.string.action_continue) {}
            negativeButton(R.string.resend_code) {}
        }.showDialog(testKey = settings.button.resendCode.key) ?: return@launch
        // AlertDialog buttons exist only after the dialog is shown, so these lookups have to come
        // after showDialog.
        val bContinue = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val bResend = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // Typing clears any error, and the keyboard's done action acts like a tap on Continue.
        etCode.setTextChangedListener { _, _, _, _ -> etCode.clearError() }
        etCode.setOnDoneAction { bContinue.callOnClick() }
        val response = Dorderio.userRepository().requestValidationCode(
            email = email,
            clientKey = AppConfig.clientKey()
        )
        // A 429 is handled like a success, so the user can still enter a code that was sent
        // earlier.
        if (!response.success && response.code != 429) showGenericError()
        else {
            progressBar.isVisible = false

            bContinue.setOnClickListener {
                val code = etCode.textOf()
                // An empty code shows an inline error. A visible progress bar marks a request in
                // flight, so repeated taps never send a second validation.
                if (code.isEmpty()) {
                    etCode.showError(R.string.enter_code)

                } else if (progressBar.visibility != View.VISIBLE) {
                    progressBar.isVisible = true

                    // Scoped to the dialog, so the request runs while the dialog is the owner.
                    alertDialog.lifecycleScope.launch {
                        val response = Dorderio.userRepository().validateEmailCode(
                            email = email,
                            validationCode = code,
                            clientKey = AppConfig.clientKey()
                        )

                        // A 200 logs the event, sends the ticket and closes both the dialog and
                        // the sheet. A 400 means a wrong code. Codes from 401 to 500 inclusive,
                        // 429 for example, show the cannot-process message, and anything else,
                        // such as 503, shows the generic error.
                        when {
                            response.code == 200 -> {
                                Analytics.track("Email validated")
                                activity?.sendTransferProjectTicket {
                                    alertDialog.dismissDialog()
                                    dismiss()
                                }
                            }

                            response.code == 400 -> etCode.showError(R.string.the_code_you_entered_is_incorrect)

                            response.code in 401..500 -> etCode.showError(R.string.we_could_not_process_your_request_at_this_time)

                            else -> showGenericError()
                        }

                        // Hidden after every outcome, which lets Continue be used again.
                        progressBar.isVisible = false
                    }
                }
            }

            bResend.setOnClickListener {
                // Shares the progress flag with Continue, so only one request runs at a time.
                if (progressBar.isVisible)
                    return@setOnClickListener

                progressBar.isVisible = true

                alertDialog.lifecycleScope.launch {
                    val response = Dorderio.userRepository().requestValidationCode(
                        email = email,
                        clientKey = AppConfig.clientKey()
                    )

                    // On success a toast names the address the code was sent to. A 429 instead
                    // shows the junk-folder hint on the code field.
                    if (response.success) {
                        this@TransferProject.toast(
                            getFormattedString(R.string.check_your_email_sent_to_s_etc, email).toHtml()
                        )
                    } else if (response.code == 429)
                        etCode.showError(R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder)
                    else
                        showGenericError()

                    progressBar.isVisible = false
                }
            }
        }
    }

    override val toolbarActivity: ToolbarActivity?
        get() = activity as? ToolbarActivity

    /**
     * Starts the upgrade flow from the activity and passes a callback that sends the transfer
     * ticket and then dismisses this sheet.
     */
    fun Activity.showPaymentDialog() {
        withActivityUpgrade {
            sendTransferProjectTicket { dismiss() }
        }
    }

    override fun getName() = title
    override val sourcePath = "sunsetting transfer project"
}
