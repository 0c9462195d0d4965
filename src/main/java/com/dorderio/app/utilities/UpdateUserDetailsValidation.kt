/*
 * Runs the email validation-code dialog for a user details change and wires its buttons to resend,
 * submit and reset actions. show inflates the layout, shows the dialog, then asks the repository
 * to send a code. Only if that succeeds or is rate limited does it attach listeners directly to
 * the shown dialog's buttons. On an AlertDialog, this means a click no longer dismisses it by
 * itself. The visibility of progressMain works as a shared busy flag for resend and submit. A
 * Ref.BooleanRef lets the submit path and the dismiss listener agree on whether validation
 * succeeded.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.test.editProfile
import com.dorderio.app.utilities.test.settings
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.createAlert
import com.dorderio.core.util.dismissDialog
import com.dorderio.core.base.activity
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.util.toHtml
import com.dorderio.core.util.textInputLayout
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.core.util.textOf
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.jvm.internal.Ref

object UpdateUserDetailsValidation {

    /**
     * Passed as a method reference to context.dialog in show, so the dialog gets the same three
     * buttons as configureValidationButtons.
     */
    fun configureValidationDialog(builder: AlertBuilder<AlertDialog>) = configureValidationButtons(builder)

    fun configureValidationButtons(builder: AlertBuilder<AlertDialog>) {
        builder.positiveButton(R.string.action_continue) { }
        builder.negativeButton(R.string.resend_code) { }
        builder.neutralButton(R.string.reset_password) { }
    }

    /**
     * A visible progressMain means a resend or submit is already running, so repeated taps start
     * at most one resend coroutine.
     */
    fun showResendCode(progressMain: View, context: Context, email: String?) {
        if (progressMain.isVisible)
            return

        progressMain.isVisible = true

        (context.activity as? FragmentActivity)?.lifecycleScope?.launch {
            UpdateUserDetailsResend(email.orEmpty(), progressMain, context).run()
        }
    }

    /**
     * context must be an Activity, or the cast below throws ClassCastException; the call suspends
     * until the code request returns.
     */
    suspend fun show(context: Context, currentPassword: String?, email: String?, callback: ((ApiResponse<*>) -> Boolean)?, details: Array<Pair<String, String?>>?, username: String?, profilePicture: String?, joParams: JSONObject?, andDo: (() -> Unit)?) {
        val v = (context as Activity).layoutInflater.inflate(R.layout.dialog_email_validation_code, null)
        val etCode = v.findViewById<TextView>(R.id.etCode)
        val etPassword = v.findViewById<EditText>(R.id.etPassword)
        // Hands the code and password fields to the editProfile text field holders before the
        // dialog is shown.
        editProfile.textField.code.set(etCode)
        editProfile.textField.currentPassword.set(etPassword)

        val progressMain = v.findViewById<View>(R.id.progressMain)

        // A known current password is prefilled, and its hint and the reset-password button are
        // hidden.
        if (!currentPassword.isNullOrEmpty()) {
            etPassword.setText(currentPassword)
            etPassword.textInputLayout()?.isVisible = false
        }

        // If showAlert yields null, nothing is shown and no code is requested.
        val dialog = context.createAlert(getStringResource(R.string.validate_your_email), v, getFormattedString(R.string.check_your_email_sent_to_s_etc, email.orEmpty()).toHtml(), this::configureValidationDialog).showDialogWithButtonDescriptions(
            negativeContentDescription = settings.button.resendCode.key, neutralContentDescription = settings.button.resetPassword.key
        ) ?: return

        // A mutable box, so submitValidationCode can mark success and the dismiss listener later
        // reads it.
        val success = Ref.BooleanRef()

        val response = Dorderio.userRepository().requestValidationCode(email.orEmpty(), AppConfig.clientKey())

        // Keep the dialog open when a code was sent or sending was rate limited
        if (response.success || response.status == 429) {
            progressMain.isVisible = false

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                validateAndSubmit(
                    etCode,
                    etPassword,
                    context,
                    progressMain,
                    email,
                    success,
                    dialog,
                    details,
                    username,
                    profilePicture,
                    joParams,
                    callback,
                    andDo,
                    it
                )
            }

            // Resend shares the progressMain guard with submit, so only one of them runs at a
            // time.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
                showResendCode(progressMain, context, email)
            }

            val neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            if (!currentPassword.isNullOrEmpty())
                neutralButton.isVisible = false
            neutralButton.setOnClickListener { context.resetPassword(progressMain) }

            // Closing the dialog without a successful validation reports a synthetic ApiResponse
            // with status 100 to the callback.
            dialog.setOnDismissListener {
                if (!success.element)
                    callback?.invoke(ApiResponse(null, 100))
            }
        } else {
            dialog.dismissDialog()
            // A callback returning false suppresses the generic error; a null callback or a true
            // result shows it.
            if (callback?.invoke(response) != false)
                context.showError()
        }
    }

    /**
     * Checks are ordered: an empty code is reported first, so a blank code and a blank password
     * give only the enter_code toast.
     */
    fun validateAndSubmit(etCode: TextView, etPassword: EditText, context: Context, progressMain: View, email: String?, success: Ref.BooleanRef, dialog: AlertDialog, details: Array<Pair<String, String?>>?, username: String?, profilePicture: String?, joParams: JSONObject?, callback: ((ApiResponse<*>) -> Boolean)?, andDo: (() -> Unit)?, it: View) {
        val
                code = etCode.textOf()
        val
                password = etPassword.textOf()

        if (code.isEmpty()) {
            context.toast(R.string.enter_code)
        } else if (password.isEmpty()) {
            context.toast(R.string.please_enter_password)
        } else if (!progressMain.isVisible) {
            progressMain.isVisible = true

            (context.activity as? FragmentActivity)?.lifecycleScope?.launch {
                UpdateUserDetailsVerify(
                    email.orEmpty(),
                    code,
                    password,
                    success,
                    dialog,
                    context,
                    details,
                    username,
                    profilePicture,
                    joParams,
                    callback,
                    andDo,
                    progressMain,
                    etPassword
                ).run()
            }
        }
    }
}
