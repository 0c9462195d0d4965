/*
 * Reads the Google Pay status from the result Intent and picks exactly one reaction. It can clear
 * isPaying, launch a resolution, show a toast or report through showError. The progress view is
 * hidden first in every case.
 */
package com.dorderio.app.utilities

import android.content.Intent
import android.view.View
import com.dorderio.core.util.toLog
import com.dorderio.core.util.logException
import com.dorderio.core.util.toKey
import com.dorderio.core.util.toast
import com.dorderio.core.util.updateVisibility
import com.dorderio.logos.R
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.wallet.AutoResolveHelper
import org.json.JSONObject

/**
 * Handles the status returned by Google Pay after a payment attempt.
 */
internal fun GooglePay.handleGooglePayResult(data: Intent?, userNeedsToGoOnline: Boolean) {
    progressMain?.updateVisibility(View.GONE)

    val status = AutoResolveHelper.getStatusFromIntent(data)
    // The go-online flag takes priority over any status, and this branch shows nothing to the
    // user.
    if (userNeedsToGoOnline) {
        isPaying = false
    } else if (status != null && status.hasResolution()) {
        isPaying = false

        logException(5, Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
        // The resolution is started without a fill-in intent and with all flag arguments zero.
        hostActivity?.startIntentSender(status.resolution!!.intentSender, null, 0, 0, 0)
    } else if (status != null && status.statusCode == 7) {
        logException(5, Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
        hostActivity?.toast(R.string.please_check_your_connection)
    } else if (status != null && status.statusCode == 10) {
        logException(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
        showError("google_pay", "google_pay_${CommonStatusCodes.getStatusCodeString(status.statusCode).toKey()}")
    } else if (status != null) {
        logException(Exception("Google Pay failed with status ${status.statusCode} - ${status.statusMessage}"))
        showError("google_pay", "Google Pay ${status.statusCode} - ${status.statusMessage}")
    } else {
        // A null status means the Intent is null or holds none. A present Intent is logged as JSON
        // under "intent", and the same message is both logged and shown.
        var json: JSONObject? = null

        if (data != null)
            json = JSONObject().put("intent", data.toLog())

        val msg = "Intent data missing or invalid on Google Pay failure ${json ?: ""}"
        logException(Exception(msg))
        showError("google_pay", msg, json)
    }
}
