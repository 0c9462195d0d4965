/*
 * Wraps one Play Billing client and turns its asynchronous callbacks into simpler calls.
 * initialize builds or reuses the client and starts a connection, then hands the setup result to
 * its callback once, on the UI thread. disconnect drops the client and every pending callback.
 * Consume and acknowledge turn a thrown error into a DEVELOPER_ERROR result for the same listener.
 * queryInventory starts up to five queries, joins them and delivers sku details, filtered
 * purchases and the last error on the UI thread once all have answered.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.dorderio.core.base.appContext
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.base.stringSet
import com.dorderio.core.util.logException
import com.dorderio.core.util.obfuscate
import com.dorderio.core.util.runOnUiThread
import com.dorderio.logos.R
import com.qonversion.android.sdk.Qonversion
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Registers itself as the state listener of the client it starts, so setup and disconnection come
 * back here; an instance holds at most one client at a time.
 */
class BillingHelper : BillingClientStateListener {
    private var billingClient: BillingClient? = null
    private var setupCallback: ((BillingResult) -> Unit)? = null
    /**
     * Kept apart from the client so the listener set at build time forwards to whatever the latest
     * initialize stored, and disconnect can silence it by nulling this field.
     */
    private var purchasesUpdatedListener: PurchasesUpdatedListener? = null
    /**
     * Pending queryInventory callbacks keyed by their hashCode; checkCompletion removes an entry
     * when its results are delivered, and disconnect clears them all so queries finishing later
     * deliver nothing.
     */
    private var inventoryCallbacks =
        ConcurrentHashMap<Int, (BillingResult?, List<SkuDetails>, List<Purchase>) -> Unit>()

    /**
     * The subscription products the user ever bought, from the purchase history that queryInventory
     * reads.
     */
    val purchaseHistorySkus: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Both the setup callback and the purchases listener are replaced on every call, even when an
     * existing client is reused.
     */
    fun initialize(context: Context, purchasesUpdatedListener: PurchasesUpdatedListener? = null, callback: (BillingResult) -> Unit) {
        this.setupCallback = callback
        this.purchasesUpdatedListener = purchasesUpdatedListener

        // A new client is built only when there is none or the old one is CLOSED; a CONNECTED or
        // DISCONNECTED client is kept.
        billingClient.let {
            if (it == null || it.connectionState == BillingClient.ConnectionState.CLOSED) {
                billingClient = BillingClient.newBuilder(context)
                    .setListener { result, purchases -> this.purchasesUpdatedListener?.onPurchasesUpdated(result, purchases) }
                    .enablePendingPurchases()
                    .build()
            }
        }

        // Only connect when no connection attempt is already in progress
        if (billingClient?.connectionState != BillingClient.ConnectionState.CONNECTING)
            billingClient?.startConnection(this)
    }

    fun disconnect() {
        // The client reference is dropped only when endConnection returns normally, while the
        // callbacks below are cleared in either case.
        try {
            billingClient?.endConnection()
            billingClient = null
        } catch (e: Throwable) {
            // Cancellation is rethrown so the general catch does not swallow it; the same rule
            // holds in every catch below.
            if (e is CancellationException)
                throw e
            logException(6, e)
        }
        setupCallback = null
        purchasesUpdatedListener = null
        inventoryCallbacks.clear()
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        // The callback is cleared before it runs, so a later setup result on this instance does
        // not call it a second time.
        setupCallback?.let { callback ->
            setupCallback = null

            appContext.runOnUiThread {
                callback(result)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // If setup had not finished when the connection dropped, the initialize caller is never
        // called back.
        setupCallback = null
    }

    fun consumePurchase(
        purchase: Purchase,
        listener: ConsumeResponseListener = ConsumeResponseListener { result, _ -> reportConsumeResult(result) }
    ) {
        // With no client the call is skipped and error stays null, so the listener is not called
        // at all.
        val error = try {
            billingClient?.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                listener
            )
            null
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            logException(6, e)

            e
        }

        // A thrown error reaches the caller as a DEVELOPER_ERROR result carrying the exception
        // message, the same path as a refusal from Play Billing.
        error?.let {
            listener.onConsumeResponse(
                BillingResult.newBuilder().setDebugMessage(it.message.orEmpty())
                    .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(),
                purchase.purchaseToken
            )
        }
    }

    /**
     * True when there is no client, it is not ready, or it lacks the "subscriptions" feature.
     */
    fun isBillingUnavailable(): Boolean {
        val client = billingClient
        return client == null || !client.isReady ||
                !isSuccess(client.isFeatureSupported("subscriptions"))
    }

    fun isSetupDone() = billingClient?.isReady == true

    fun acknowledgePurchase(
        purchase: Purchase,
        listener: AcknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { result ->
            reportAcknowledgeResult(result)
        }
    ) {
        val error = try {
            billingClient?.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
                listener
            )
            null
        } catch (e: Throwable) {
            if (e is CancellationException)
                throw e
            logException(6, e)

            e
        }

        error?.let {
            listener.onAcknowledgePurchaseResponse(
                BillingResult.newBuilder().setDebugMessage(it.message.orEmpty())
                    .setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build()
            )
        }
    }

    /**
     * Only TRANSACTIONAL messages are requested; with no client the callback is never called.
     */
    fun showInAppMessages(activity: Activity, callback: (String?) -> Unit) {
        billingClient?.showInAppMessages(
            activity,
            InAppMessageParams.newBuilder()
                .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                .build()
        ) { result ->
            // The purchase token is only handed over when a subscription's status was updated
            callback(
                if (result.responseCode == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED)
                    result.purchaseToken
                else
                    null
            )
        }
    }

    fun launchBillingFlow(
        activity: Activity,
        skuDetails: SkuDetails,
        purchaseToReplace: Purchase? = null
    ) {
        billingClient?.let { billingClient ->
            BillingFlowParams.newBuilder().run {
                setSkuDetails(skuDetails)

                // An account id is set only when the helper returns a non-null value for userId.
                obfuscate(userId)?.let { setObfuscatedAccountId(it) }

                // The old purchase is replaced only when one is given and the client supports
                // "subscriptionsUpdate"; otherwise a plain purchase flow starts.
                if (purchaseToReplace != null && isSuccess(billingClient.isFeatureSupported("subscriptionsUpdate")))
                    setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(purchaseToReplace.purchaseToken)
                            .build()
                    )

                billingClient.launchBillingFlow(
                    activity,
                    build()
                )
            }
        }
    }

    fun queryInventory(
        oneOffSkus: List<String>? = null,
        subscriptionSkus: List<String>? = null,
        loadSkuDetails: Boolean = true,
        ignoreInvalidOrders: Boolean = true,
        callback: (BillingResult?, List<SkuDetails>, List<Purchase>) -> Unit
    ) {
        // The callback is stored in inventoryCallbacks so checkCompletion can find it by this key.
        val callbackHashCode = callback.hashCode()
        inventoryCallbacks[callbackHashCode] = callback

        // Flags start true for queries that will not run; with subscriptionSkus null, subscription
        // details and purchase history both start loaded, so only the remaining queries are
        // awaited.
        var oneOffSkuDetailsLoaded = oneOffSkus == null || !loadSkuDetails
        var subscriptionSkuDetailsLoaded = subscriptionSkus == null || !loadSkuDetails
        var oneOffPurchasesLoaded = false
        var subscriptionsLoaded = false
        // Purchase history is queried only when subscription details are, that is with
        // subscriptionSkus given and loadSkuDetails true.
        var purchaseHistoryLoaded = subscriptionSkuDetailsLoaded
        // Holds the last failing result; a single failure marks the whole answer, yet the partial
        // lists are still delivered.
        var errorResult: BillingResult? = null
        val skuDetails = arrayListOf<SkuDetails>()
        val purchases = arrayListOf<Purchase>()

        // Delivers the results once every query has finished
        fun checkCompletion() {
            if (oneOffSkuDetailsLoaded && subscriptionSkuDetailsLoaded &&
                oneOffPurchasesLoaded && subscriptionsLoaded &&
                purchaseHistoryLoaded
            ) {
                // Purchases are synced with Qonversion only when some were found and the key
                // resource is non-empty; a failure there is logged and does not stop delivery.
                if (purchases.isNotEmpty() && getStringResource(R.string.qonversion_key).isNotEmpty()) {
                    try {
                        Qonversion.sharedInstance.syncPurchases()
                    } catch (e: Throwable) {
                        if (e is CancellationException)
                            throw e
                        logException(6, e)
                    }
                }

                appContext.runOnUiThread {
                    // remove returns null after disconnect cleared the map, so in that case no
                    // result is delivered.
                    inventoryCallbacks.remove(callbackHashCode)?.invoke(errorResult, skuDetails, purchases)
                }
            }
        }

        if (!oneOffSkuDetailsLoaded) {
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(oneOffSkus!!)
                    .setType("inapp")
                    .build()
            ) { result, list ->
                if (isSuccess(result) && !list.isNullOrEmpty())
                    // An OK answer with an empty list also sets errorResult: asking for SKUs that
                    // Play Billing does not know yields an OK-coded errorResult and no details.
                    synchronized(skuDetails) { skuDetails.addAll(list) }
                else
                    errorResult = result

                oneOffSkuDetailsLoaded = true

                checkCompletion()
            }
        }

        if (!subscriptionSkuDetailsLoaded) {
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder()
                    .setSkusList(subscriptionSkus!!)
                    .setType("subs")
                    .build()
            ) { result, list ->
                if (isSuccess(result) && !list.isNullOrEmpty())
                    synchronized(skuDetails) { skuDetails.addAll(list) }
                else
                    errorResult = result

                subscriptionSkuDetailsLoaded = true

                checkCompletion()
            }
        }

        // Foreign order ids are always skipped; invalid ones only when ignoreInvalidOrders is
        // true.
        val ignoredOrderIds = stringSet(userPrefs, "prefsKeyForeignOrderIds") +
                (if (ignoreInvalidOrders) stringSet(sharedPrefs(), "prefsKeyInvalidOrderIds") else emptySet())

        billingClient?.queryPurchasesAsync("inapp") { result, oneOffPurchases ->
            if (isSuccess(result)) {
                synchronized(purchases) {
                    // With oneOffSkus = [b], a purchase with skus [a, b] is kept and one with [a]
                    // is dropped; with oneOffSkus null every purchase whose order id is not
                    // ignored is kept.
                    purchases += oneOffPurchases.filter {
                        /*
                        * oneOffSkus is a list of ONE_OFF products, so ignore any
                        * purchases which don't include at least one of these SKUs
                        * */
                        it.orderId !in ignoredOrderIds &&
                                (oneOffSkus == null || it.skus.any { sku -> sku in oneOffSkus })
                    }
                }
            }
            else
                errorResult = result

            oneOffPurchasesLoaded = true

            checkCompletion()
        }

        // Runs regardless of subscriptionSkus; the filter below applies it only when given.
        billingClient?.queryPurchasesAsync("subs") { result, subscriptions ->
            if (isSuccess(result)) {
                synchronized(purchases) {
                    purchases += subscriptions.filter {
                        /*
                        * subscriptionSkus is a list of SUBS products, so ignore any
                        * purchases which don't include at least one of these SKUs
                        * */
                        it.orderId !in ignoredOrderIds &&
                                (subscriptionSkus == null || it.skus.any { sku -> sku in subscriptionSkus })
                    }
                }
            }
            else
                errorResult = result

            subscriptionsLoaded = true

            checkCompletion()
        }

        if (!purchaseHistoryLoaded) {
            billingClient?.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                    .setProductType("subs")
                    .build()
            ) { result, purchaseHistory ->
                if (!isSuccess(result))
                    errorResult = result
                else if (purchaseHistory != null)
                    // Products of every history record are added to the set, which nothing here
                    // clears, so products from earlier calls stay and duplicates collapse.
                    purchaseHistorySkus += purchaseHistory.flatMap { it.products }

                purchaseHistoryLoaded = true

                checkCompletion()
            }
        }
    }
}

/**
 * Whether Play Billing answered OK.
 */
fun isSuccess(result: BillingResult): Boolean = result.responseCode == BillingClient.BillingResponseCode.OK

/**
 * Logs a consumption that Play Billing refused.
 */
fun reportConsumeResult(result: BillingResult) {
    // Only refusals are logged; an OK result is ignored.
    if (!isSuccess(result))
        logException(5, Exception("Consuming a purchase failed: ${result.responseCode} ${result.debugMessage}"))
}

/**
 * Logs an acknowledgement that Play Billing refused.
 */
fun reportAcknowledgeResult(result: BillingResult) {
    // Mirrors reportConsumeResult for acknowledgements.
    if (!isSuccess(result))
        logException(5, Exception("Acknowledging a purchase failed: ${result.responseCode} ${result.debugMessage}"))
}
