/*
 * Holds the default reactions to the is-ready-to-pay task, each an extension on GooglePay that
 * reads its hostActivity. Completion records supportsGooglePay, refreshes and closes the progress
 * dialog. Failure chooses a report from the ApiException status code. Cancellation only shows a
 * toast.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.dismissDialog
import com.dorderio.core.util.logException
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.toKey
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal object GooglePayDefaultImpls {
    /**
     * Runs for every outcome, including failure and cancellation, so the dialog always closes.
     * Availability is true only when the task succeeded with a yes.
     */
    fun GooglePay.handleReadyToPayComplete(task: Task<Boolean>) {
        supportsGooglePay = task.isSuccessful && task.result == true
        if (task.isSuccessful) {
            refreshGooglePay()
        }
        // The dismiss listener is cleared first so that whatever was set on it does not run for
        // this dismissal.
        hostActivity?.progressDialog?.setOnDismissListener(null)
        hostActivity?.progressDialog?.dismissDialog()
    }

    fun GooglePay.handleReadyToPayFailure(json: JSONObject?, ex: Exception) {
        // Any failure while handling the error is logged and then reported with its own message
        val error: Throwable? = try {
            // Exceptions that are not ApiException give a null code and fall through to the
            // generic branch, which shows the exception message.
            val statusCode = (ex as? ApiException)?.statusCode
            if (statusCode != null && GoogleApiAvailability.getInstance().isUserResolvableError(statusCode)) {
                logException(5, ex)
                val availability = GoogleApiAvailability.getInstance()
                // The Play services error dialog is shown only when an activity is attached, with
                // request code 4124.
                hostActivity?.let { availability.getErrorDialog(it, statusCode, 4124)?.showSafely() }
            } else if (statusCode == 7) {
                logException(5, ex)
                hostActivity?.toast(R.string.please_check_your_connection)
            } else if (statusCode == 10) {
                logException(ex)
                // The message is a key: the status code string passed through toKey, prefixed with
                // google_pay_.
                showError("google_pay", "google_pay_${CommonStatusCodes.getStatusCodeString(statusCode).toKey()}", json)
            } else {
                logException(ex)
                showError("google_pay", ex.message ?: ex.toString(), json)
            }
            // Reaching here means the failure was already reported, so the block below is skipped.
            null
        } catch (t: Throwable) {
            // Cancellation is rethrown and never reported as an error.
            if (t is CancellationException) throw t
            logException(6, t)
            t
        }
        // When reporting itself threw, the original exception is still logged, but the message
        // shown is the secondary error's.
        if (error != null) {
            logException(ex)
            showError("google_pay", error.message ?: error.toString(), json)
        }
    }

    fun GooglePay.showRequestCancelled() {
        hostActivity?.toast(R.string.request_cancelled)
    }
}
