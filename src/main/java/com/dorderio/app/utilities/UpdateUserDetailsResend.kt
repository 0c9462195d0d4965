/*
 * Asks the user repository to resend the verification email and reports the outcome. The progress
 * view is hidden once the call returns, whatever the result. Success shows a finished toast, and
 * other codes show a generic error.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.core.util.AlertBuilder
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.toast
import com.dorderio.logos.R

class UpdateUserDetailsResend(
    private val email: String,
    private val progressMain: View,
    private val context: Context
) {
    suspend fun run() {
        val result = Dorderio.userRepository().requestValidationCode(email, AppConfig.clientKey())

        progressMain.isVisible = false

        if (result.success) {
            context.toast(R.string.finished)
        } else {
            when (result.code) {
                // 429 is HTTP too-many-requests, so instead of an error the user gets a dialog
                // pointing to the junk folder.
                429 -> showDialog(
                    context.alertCompat(R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder) {
                        setupDialogBuilder()
                    })
                else -> context.showError()
            }
        }
    }

    // Single button that just closes the dialog
    private fun AlertBuilder<AlertDialog>.setupDialogBuilder() {
        positiveButton { _: DialogInterface -> }
    }
}
