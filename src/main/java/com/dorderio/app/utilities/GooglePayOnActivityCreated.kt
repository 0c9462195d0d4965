/*
 * Runs refreshGooglePay, logging any thrown error and rethrowing only cancellation.
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.logException
import java.util.concurrent.CancellationException

internal fun GooglePay.runGooglePayReadyCheck() {
    try {
        refreshGooglePay()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logException(6, t)
    }
}
