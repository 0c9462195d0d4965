/*
 * Finishes a code-based registration for an email and password, then either signs the user in or
 * reports why it failed. On success it stores the email and a JWT token, or asks the repository to
 * refresh the token when none came back. It then closes the verification dialog and passes the
 * collected details to signInWithDetails. On failure it hides the progress view and picks the
 * feedback by HTTP status.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.put
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.util.toast
import com.dorderio.core.util.dismissDialog
import com.dorderio.core.util.textInputLayout
import com.dorderio.logos.R
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class UpdateUserDetailsVerify(
    private val email: String,
    private val code: String,
    private val userPassword: String,
    private val success: Ref.BooleanRef,
    private val dialog: AlertDialog,
    private val context: Context,
    private val details: Array<Pair<String, String?>>?,
    private val username: String?,
    private val profilePicture: String?,
    private val joParams: JSONObject?,
    private val callback: ((ApiResponse<*>) -> Boolean)?,
    private val andDo: (() -> Unit)?,
    private val progressMain: View,
    private val etPassword: EditText,
) {
    suspend fun run() {
        val result = Dorderio.userRepository().registerWithCode(email, code, userPassword)

        if (result.success) {
            sharedPrefs().put("user_email", email)
            // Code holding the same BooleanRef can see that registration succeeded.
            success.element = true
            // The token is read from a JSON payload. A null payload gives a null token, which
            // leads to refreshToken below.
            val token = result.data?.optString("token")

            if (!token.isNullOrEmpty())
                sharedPrefs().put("prefsKeyJwtToken", token)
            else Dorderio.userRepository().refreshToken()

            dialog.dismissDialog()
            signInWithDetails(context, *details.orEmpty(), username = username, profilePicture = profilePicture, joParams = joParams, callback = callback, andDo = andDo)
        } else {
            progressMain.isVisible = false
            when (result.code) {
                400 -> context.toast(R.string.the_code_you_entered_is_incorrect)
                409 -> context.toast(getFormattedString(R.string.such_email_already_exists_on_s, AppInfo.appName()))
                401 -> {
                    // On 401 the neutral button and the password input's layout are made visible,
                    // each only if present.
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.isVisible = true
                    etPassword.textInputLayout()?.isVisible = true
                    context.toast(R.string.incorrect_password)
                }
                else -> context.showError()
            }
        }
    }
}
