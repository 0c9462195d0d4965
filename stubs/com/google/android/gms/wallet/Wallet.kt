/*
 * Stand-in for Google Pay's client (com.google.android.gms:play-services-wallet, not served here):
 * only the members the app calls. There is no Google Pay on this machine: asking whether it is ready
 * to pay answers no, and no payment data ever comes back.
 */
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class IsReadyToPayRequest private constructor(val json: String) {
    companion object {
        @JvmStatic fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}

class PaymentsClient internal constructor(val activity: Activity, val options: Wallet.WalletOptions) {
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(false)
}

object Wallet {
    class WalletOptions private constructor(val environment: Int) {
        class Builder {
            private var environment = WalletConstants.ENVIRONMENT_PRODUCTION
            fun setEnvironment(environment: Int) = apply { this.environment = environment }
            fun build() = WalletOptions(environment)
        }
    }

    @JvmStatic fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient(activity, options)
}

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val ENVIRONMENT_TEST = 3
}

object AutoResolveHelper {
    const val RESULT_ERROR = 1
    private const val EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status"

    /**
     * The status a failed Google Pay request put in its result intent.
     */
    @Suppress("DEPRECATION")
    @JvmStatic fun getStatusFromIntent(data: Intent?): Status? = data?.getParcelableExtra(EXTRA_STATUS)
}
