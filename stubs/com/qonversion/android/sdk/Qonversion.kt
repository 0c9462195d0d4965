/*
 * Stand-in for Qonversion's Android SDK (io.qonversion.android.sdk:sdk, not served here): only the
 * purchase sync the billing helper calls. There is no Qonversion service here: the purchases that
 * Play Billing found are only logged.
 */
package com.qonversion.android.sdk

import android.util.Log

interface Qonversion {
    fun syncPurchases()

    companion object {
        val sharedInstance: Qonversion = object : Qonversion {
            override fun syncPurchases() {
                Log.i("Qonversion", "Purchases to sync: there is no Qonversion service here")
            }
        }
    }
}
