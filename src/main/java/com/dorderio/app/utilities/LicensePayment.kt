package com.dorderio.app.utilities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Credentials
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Asset
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.Event
import com.dorderio.app.model.License
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.updateVisibility
import com.dorderio.logos.R
import com.stripe.android.model.SetupIntent
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil

/**
 * A cart of stock media to license (licenseables) and its order: the total (totalPrice) is paid
 * with the user's credits when they cover it, else by card through Stripe (cardPayment); once paid,
 * the server licenses the items into the kit of brandKitContext (licenseItems) and onLicenseAssets
 * gets the licensed assets by licence id. The screen shows the cart, the total, the credits and the
 * order button (refreshOrder).
 */
interface LicensePayment : Payment, GooglePay {
    val orderTotalView: View
    val priceViewValue: TextView?
    val orderView: TextView?
    val contextView: TextView?
    val creditsView: TextView?
    val buyCreditView: TextView?
    val shadowView: View?

    var paymentMethod: PaymentMethod
    override var googlePayClient: GooglePay.Client

    /**
     * The kit licensed media go to.
     */
    var brandKitContext: BrandKitContext

    /**
     * The items of the last order the server licensed.
     */
    var licensed: List<License>

    /**
     * The plan the cart's upsell offers, and its price.
     */
    var upsellModel: String
    var upsellPrice: Double

    var licenseables: MutableList<License>

    /**
     * The assets licensed in earlier orders while the screen stayed open.
     */
    var previouslyLicensedAssets: List<Asset>

    var productVar: String

    fun cartItems(): MutableList<License>

    fun closeScreen()

    fun refreshAdapter()

    override val flow: String get() = "license"
    override val reason: String get() = "Stock media"
    override val product: String get() = productVar
    override val currency: String? get() = "USD"
    override val price: Double? get() = totalPrice()

    /**
     * The items the order button licenses: the cart's (clearSelection takes the licensed ones out).
     */
    val itemsToLicense: List<License> get() = cartItems().toList()

    fun totalPrice(): Double = itemsToLicense.sumOf { it.price }

    /**
     * The order's total is shown (there is something to pay).
     */
    val showingOrder: Boolean get() = orderTotalView.visibility == View.VISIBLE

    /**
     * The credits that pay the total.
     */
    fun creditsFor(total: Double): Int = ceil(total).toInt()

    /**
     * Whether Google Pay is ready, starting the check the first time it is asked.
     */
    fun checkGooglePay(supports: Boolean?): Boolean? {
        if (supports == null) hostActivity?.lifecycleScope?.launch { checkGooglePayAvailable() }
        return supports
    }

    override fun refreshGooglePay() = updatePaymentMethod()

    fun updatePaymentMethod() = refreshOrder()

    /**
     * Shows the total, the credits and where licensed media go; the order total is hidden when
     * there is nothing to pay.
     */
    fun refreshOrder() {
        val total = totalPrice()
        orderTotalView.updateVisibility(if (total > 0.0) View.VISIBLE else View.GONE)
        priceViewValue?.text = total.formatUsd()
        creditsView?.text = hostActivity?.resources?.getQuantityString(R.plurals.p_d_credits_available, credits, credits)
        buyCreditView?.updateVisibility(if (credits < creditsFor(total)) View.VISIBLE else View.GONE)
        contextView?.setText(if (brandKitContext.isCompany) R.string.workspace_assets else R.string.my_assets)
        contextView?.updateVisibility(if (isInCompanyFlow) View.VISIBLE else View.GONE)
    }

    /**
     * The order's buttons: order, buy credits, and the kit licensed media go to (in a company).
     */
    fun setupOrder() {
        orderView?.setOnClickListener { if (!isPaying) pay() }
        buyCreditView?.setOnClickListener { hostActivity.startUpgradeFlow("Buy credits") }
        contextView?.setOnClickListener {
            hostActivity?.chooseBrandKitContext(BrandKitContext.EDITOR_USER_ASSETS, brandKitContext) { brandKitContext = it; refreshOrder() }
        }
        refreshOrder()
    }

    /**
     * Pays the order: with credits when the user has enough, else by card.
     */
    fun pay() {
        val total = totalPrice()
        if (total <= 0.0) return
        isPaying = true
        if (credits >= creditsFor(total))
            processPayment(null, null, orderParams().put("credits", creditsFor(total)), paymentMethod, payingWithCredits = true, payingOnlyWithCredits = true)
        else
            cardPayment().showPaymentSheet()
    }

    fun orderParams(): JSONObject = JSONObject().put("product", product)
        .put("items", JSONArray(itemsToLicense.map { it.licenseId }))
        .put("context", brandKitContext.preferenceValue())

    override fun processPayment(source: String?, cardToken: String?) = processPayment(source, cardToken, orderParams(), paymentMethod)

    /**
     * A paid order is licensed.
     */
    override fun handleResponse(joResponse: JSONObject?, joParams: JSONObject): Boolean =
        (joResponse?.optBoolean("success") == true).also { if (it) licenseItems(joParams) }

    /**
     * The order paid by card (Stripe's setup intent, confirmed by the backend); a refused card shows
     * why (PaymentErrorHandler) and the order fails.
     */
    fun cardPayment(): ProductPayment = object : ProductPayment {
        override val hostActivity get() = this@LicensePayment.hostActivity
        override val progressMain get() = this@LicensePayment.progressMain
        override val flow get() = this@LicensePayment.flow
        override val reason get() = this@LicensePayment.reason
        override val product get() = this@LicensePayment.product
        override val currency get() = this@LicensePayment.currency
        override val price get() = this@LicensePayment.price
        override var isPaying
            get() = this@LicensePayment.isPaying
            set(value) { this@LicensePayment.isPaying = value }
        override var paymentMethod
            get() = this@LicensePayment.paymentMethod
            set(value) { this@LicensePayment.paymentMethod = value }

        override fun onPaymentStarted() = Unit

        override fun onPaymentResult(success: Boolean) {
            if (!success) onLicenseFailed()
        }

        override fun validateResponse(joResponse: JSONObject?, joParams: JSONObject) = handleResponse(joResponse, joParams)

        override fun handleResponse(joResponse: JSONObject?, joParams: JSONObject) = this@LicensePayment.handleResponse(joResponse, joParams)

        override fun processPayment(source: String?, cardToken: String?) = this@LicensePayment.processPayment(source, cardToken)

        override suspend fun presentPaymentSheet(setupIntent: SetupIntent, currency: String) {
            try {
                createStripe(StripePayment.STRIPE_SING_SHUTTER_KEY)?.confirmSetupIntentSynchronous(setupIntent.clientSecret.orEmpty())
                processPayment(setupIntent, orderParams(), paymentMethod)
            } catch (e: Exception) {
                checkOnline(getActivity(), PaymentErrorHandler(this, e))
                onPaymentResult(false)
            }
        }

        override fun hideProgress() {
            progressMain?.updateVisibility(View.GONE)
        }
    }

    /**
     * Asks the server for the licences of the paid order; the licensed assets, by licence id, go
     * to checkLicensed, which checks their files first.
     */
    fun licenseItems(joParams: JSONObject) {
        val activity = hostActivity ?: return
        val order = itemsToLicense
        activity.lifecycleScope.launch {
            val response = Dorderio.repository.api.request<JSONObject>("licenses", joParams.toJsonRequestBody(), Credentials.token())
            val joLicenses = response.result?.optJSONObject("licenses")
            if (joLicenses == null) {
                onLicenseFailed()
                return@launch
            }
            val assetsByLicenseId = joLicenses.keys().asSequence().associateWith { id ->
                joLicenses.getJSONArray(id).let { ja -> (0 until ja.length()).map { BrandKitImage(ja.getJSONObject(it)) } }
            }
            licensed = order.filter { it.licenseId in assetsByLicenseId }
            checkLicensed(activity, assetsByLicenseId)
        }
    }

    /**
     * The licensed assets are checked and handed on (see onLicensedCoroutine).
     */
    fun checkLicensed(activity: ToolbarActivity, assetsByLicenseId: Map<String, Collection<Asset>>)

    /**
     * A payment that ends unpaid (the server refused it, or it did not get through) fails the order,
     * as a refused card does.
     */
    override fun onPaymentFinished(success: Boolean) {
        super<Payment>.onPaymentFinished(success)
        if (!success) onLicenseFailed()
    }

    /**
     * The order failed: the payment is over, and listeners learn it with the activity's hash.
     */
    fun onLicenseFailed() {
        isPaying = false
        Event("cmdOnLicensedFail", hostActivity.hashCode()).send()
    }

    /**
     * The licensed assets of an order, by licence id; close when the cart is all licensed.
     */
    fun onLicenseAssets(assetsByLicenseId: Map<String, Collection<Asset>>, assets: List<Asset>, joParams: JSONObject, close: Boolean) {
        isPaying = false
    }

    fun onRemoveFromCart(licenseId: String, fromOnLicensed: Boolean) = refreshOrder()

    /**
     * Removes the licensed items from the cart.
     */
    fun clearSelection() = licensed.mapNotNull { it.licenseId }.forEach { onRemoveFromCart(it, true) }

    fun openBusinessUpsell() = hostActivity.startUpgradeFlow("Business upsell")

    fun loadLicenseables() {
        refreshAdapter()
        refreshOrder()
    }

    fun onCreate(savedInstanceState: Bundle?) {
        licensed = emptyList()
        previouslyLicensedAssets = emptyList()
        productVar = "stock_license"
        isPaying = savedInstanceState?.getBoolean("isPaying") == true
    }

    fun setupToolbar(savedInstanceState: Bundle?, activity: ToolbarActivity) {
        googlePayClient = GooglePay.Client(activity)
    }

    /**
     * Back from the business upsell (request 9201), the user's plan may have changed.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9201) refreshOrder()
    }

    fun onSaveInstanceState(outState: Bundle) = outState.putBoolean("isPaying", isPaying)

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        isPaying = savedInstanceState?.getBoolean("isPaying") == true
    }

    /**
     * A cart row: the item's image, its price (tvText: tvPrice is the order total's) and a button
     * that takes it out of the cart.
     */
    class LicenseViewHolder(private val payment: LicensePayment, v: View) : RecyclerViewHolder<License>(payment as? Recycler<License>, v) {
        override fun bind(position: Int, item: License) {
            itemView.findViewById<ImageView>(R.id.ivImage)?.let { loadImage((item as? EditableMedia)?.thumbUrl, it) }
            itemView.findViewById<TextView>(R.id.tvText)?.text = item.price.formatUsd()
            itemView.findViewById<View>(R.id.bRemove)?.setOnClickListener { item.licenseId?.let { payment.onRemoveFromCart(it, false) } }
        }
    }
}
