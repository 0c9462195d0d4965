/*
 * Applies the outcome of a user details update request. On success, global side effects run only
 * when userPrefs is the current user's preferences: the language event, the email reset and
 * password storage. The returned details are always cached into the given prefs. On failure,
 * statuses 409 and 401 get dedicated messages, and other failures call applyLocale. Finally, the
 * callback may veto the generic error, which is shown only for an unhandled failure.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.activity
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.base.put
import com.dorderio.core.base.string
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.core.util.showSimpleMessage
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import de.greenrobot.event.EventBus
import org.json.JSONObject

object
UpdateUserDetailsResult {
    fun handle(
        userPrefs: SharedPreferences,
        languageCode: String?,
        changingEmail: Boolean,
        email: String?,
        password: String?,
        andDo: (() -> Unit)?,
        context: Context?,
        countryCode: String?,
        callback: ((ApiResponse<*>) -> Boolean)?,
        response: ApiResponse<JSONObject>
    ) {
        // Both a result and a status below 300 are required; for example, status 204 with a null
        // result is treated as a failure.
        val success = response.result != null && response.status < 300
        val handled =
            if (success)
            {
                // userPrefs may belong to another account, so global preferences and events are
                // touched only for the current one.
                if (userPrefs == com.dorderio.app.utilities.userPrefs) {
                    if (!languageCode.isNullOrEmpty())
                        EventBus.getDefault().post(
                            ToolbarActivity.LanguageChangeEvent()
                        )

                    // When the email changes, it is marked as unvalidated, and email must be
                    // non-null here or the !! throws.
                    if (changingEmail) {
                        sharedPrefs().put("validated", false)
                        sharedPrefs().put("user_email", email!!)
                    }

                    if (!password.isNullOrEmpty())
                        storePassword(password!!)
                }
                // This runs for any userPrefs, so the details land in whichever preferences were
                // passed in.
                Cache.storeUserDetails(response.result!!, prefs = userPrefs)

                if (userPrefs == com.dorderio.app.utilities.userPrefs)
                    andDo?.invoke()
                // On success, handled is false, but the !success check at the end still keeps the
                // error from showing.
                false
            } else {
                when {
                    response.status == 409 ->
                        if (changingEmail) {
                            context.showSimpleMessage(
                                getFormattedString(
                                    R.string.such_email_already_exists_on_s,
                                    AppInfo.appName()
                                )
                            )
                            true
                        } else {
                            // builder is null when context is null or not an activity; handled is
                            // then true only if showAlert actually returns a dialog.
                            val builder = context?.activity?.alertCompat(
                                getFormattedString(
                                    R.string.for_security_reasons_weve_sent_an_email_to_s_etc,
                                    sharedPrefs().string("user_email")
                                ),
                                init = this::configureErrorDialog
                            )
                            // Otherwise a false value lets the generic error show.
                            builder.showDialogWithButtonDescriptions() != null
                        }
                    // A 401 counts as a wrong password only when a password was sent; otherwise it
                    // falls to the else branch.
                    response.status == 401 && password != null -> {
                        context?.toast(R.string.incorrect_password)
                        true
                    }
                    else -> {
                        if (userPrefs == com.dorderio.app.utilities.userPrefs)
                            applyLocale(languageCode,
                                countryCode)
                        false
                    }
                }
            }

        // For example, a 500 response with a null callback is unsuccessful and unhandled, so
        // showError runs.
        if (callback?.invoke(response) != false && !success && !handled)
            context.showError()
    }

    // Passed as init to alert, giving the security dialog a single OK button.
    fun configureErrorDialog(builder: AlertBuilder<AlertDialog>) {
        configureDialogButtons(builder)
    }

    fun configureDialogButtons(builder: AlertBuilder<AlertDialog>) {
        builder.positiveButton { }
    }
}
