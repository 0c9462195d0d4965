package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.webkit.CookieManager
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import java.math.BigDecimal
import java.util.Currency
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private val paymentScope = MainScope()

/**
 * Sends the payment request (with the card source or token in joParams, or with credits alone) and
 * hands the response to onResult on the main thread.
 */
fun requestPayment(joParams: JSONObject, method: PaymentMethod, onResult: (ApiResponse<JSONObject>) -> Unit) {
    paymentScope.launch { onResult(Dorderio.paymentRepository.pay(joParams, method)) }
}

/**
 * Checks the connection: offline, the user is asked to go online. callback then learns whether that
 * was needed, so that an error is not reported for a missing connection.
 */
fun checkOnline(activity: Activity?, callback: (userNeedsToGoOnline: Boolean) -> Unit) {
    val offline = !Dorderio.networkChecker().isOnline()
    if (offline)
        activity?.toast(R.string.please_check_your_connection)
    callback(offline)
}

/**
 * Fetches the user's credit afresh after credits were spent.
 */
fun ToolbarActivity.updateCredits() {
    lifecycleScope.launch { refreshCredit() }
}

/**
 * Gives the web editor the user's session again, as a cookie on its address, so that it sees what
 * the user has now (a purchase, a plan); unless forced, only when it lacks the cookie.
 */
fun Context.refreshCookies(force: Boolean = false) {
    val cookies = CookieManager.getInstance()
    val token = Credentials.token() ?: return
    if (force || cookies.getCookie(AppConfig.editorUrl)?.contains("token=$token") != true) {
        cookies.setCookie(AppConfig.editorUrl, "token=$token")
        cookies.flush()
    }
}

/**
 * The signed-in user's session.
 */
object Session {
    /**
     * Fetches the user's record afresh (plan, credits, purchases) and keeps it.
     */
    fun refreshUser(context: Context) {
        FirestarterK("user", quiet = true) { response -> response.result?.let { Cache.storeUserDetails(it) } }
    }
}

/**
 * Purchases as Facebook's app events count them; written to the app's analytics log.
 */
object FacebookPurchaseLogger {
    fun logPurchase(amount: BigDecimal, currency: Currency, parameters: Bundle) =
        Analytics.track("fb_mobile_purchase", parameters.keySet().associateWith { parameters.get(it) } + mapOf("amount" to amount, "currency" to currency.currencyCode))
}
