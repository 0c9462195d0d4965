/*
 * Requests a password reset email, hides the progress view once the request returns, then shows
 * either a confirmation or an error.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import androidx.core.view.isVisible
import com.dorderio.app.Dorderio
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.logos.R

suspend fun sendPasswordReset(email: String, progressMain: View, context: Context) {
    val result = Dorderio.userRepository().requestPasswordReset(email)
    // Hidden before either branch, so progress stops on success and failure alike.
    progressMain.isVisible = false

    // A 429 status gets the same confirmation as success, which also points the user to the junk
    // folder.
    if (result.status == 429 || result.success) {
        context.alertCompat("${getFormattedString(R.string.weve_sent_a_message_to_s, email)}\n${
            getStringResource(R.string.if_you_are_having_trouble_locating_the_email_please_check_the_junk_folder)
        }") {
            positiveButton { }
        }.showDialogWithButtonDescriptions()
    }
    else {
        context.showError()
    }
}
