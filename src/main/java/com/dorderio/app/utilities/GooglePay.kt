package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.base.appContext
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.stripe.android.GooglePayJsonFactory

/**
 * A payment that Google Pay can make: whether it is ready to pay here (checkGooglePayAvailable),
 * and what its failures show (GooglePayDefaultImpls, handleGooglePayResult). Errors and support go
 * the way of Payment's.
 */
interface GooglePay : Payment {

    /** Whether Google Pay is ready to pay on this device; null until checked. */
    var supportsGooglePay: Boolean?

    val googlePayClient: Client

    /** Shows the screen as Google Pay's availability now is. */
    fun refreshGooglePay()

    /**
     * The Google Pay client of an activity.
     */
    class Client(activity: Activity) {
        val paymentsClient: PaymentsClient = Wallet.getPaymentsClient(activity, Wallet.WalletOptions.Builder().build())
    }

    companion object {
        /** Builds Google Pay's requests for cards that Stripe processes. */
        val jsonFactory by lazy { GooglePayJsonFactory(appContext) }
    }
}
