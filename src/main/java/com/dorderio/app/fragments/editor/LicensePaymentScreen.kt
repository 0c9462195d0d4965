/*
 * Base fragment for a license checkout screen that shows the cart of licenses in a recycler list
 * and combines RecyclerScreenFragment's list lifecycle with the payment logic of the
 * LicensePayment interface. The cart (licenseables) is read from the fragment arguments as JSON in
 * onCreate and written back there in loadLicenseables. Most lifecycle callbacks forward to both
 * supertypes, with RecyclerScreenFragment first; onCreate calls LicensePayment first. The screen
 * closes once the cart is empty and no payment is running, or once licensing finishes with close
 * set.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.model.Asset
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.License
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.GooglePay
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.businessUpsellEnabled
import com.dorderio.app.utilities.handleLicensedAssets
import com.dorderio.app.utilities.isPersonalAccount
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.getJson
import com.dorderio.core.util.putJson
import com.dorderio.core.util.toolbarActivity
import com.dorderio.logos.R
import com.google.gson.reflect.TypeToken
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.backgroundDispatcher
import kotlinx.coroutines.launch
import org.json.JSONObject

abstract class LicensePaymentScreen : RecyclerScreenFragment<License>(), LicensePayment {

    // Google Pay
    override var supportsGooglePay: Boolean? = null
        get() = checkGooglePay(field)
    override lateinit var googlePayClient: GooglePay.Client

    // Payment
    override var paymentMethod = PaymentMethod.CARD
        set(value) { field = value; updatePaymentMethod() }

    override var isPaying = false

    // UI
    override val progressMain: View? by ViewProperty<View>(this, R.id.progressMain, true)
    override val doInitialRefreshFromNetwork: Boolean get() = false
    /**
     * A missing progress view counts as idle, because null is not equal to VISIBLE.
     */
    override val isIdle: Boolean get() = progressMain?.visibility != View.VISIBLE

    // Logic
    override lateinit var licensed: List<License>
    override var upsellModel = ""
    override var upsellPrice = 0.0
    override lateinit var licenseables: MutableList<License>
    override lateinit var previouslyLicensedAssets: List<Asset>
    override lateinit var productVar: String

    override fun cartItems(): MutableList<License> = licenseables

    override val hostActivity: ToolbarActivity? get() = toolbarActivity

    override fun refreshFromNetwork() {}

    val rvList: RecyclerView? get() = view?.findViewById(R.id.recyclerView)

    /**
     * The adapter gets the same mutable list that onRemoveFromCart edits, so removing from
     * licenseables and then calling refreshAdapter updates the visible rows.
     */
    override fun loadItems(): List<License> = cartItems()

    override fun getItemLayoutId(viewType: Int): Int = getItemLayout(viewType)

    abstract fun getItemLayout(viewType: Int): Int

    override fun refreshAdapter() = refresh()

    override fun closeScreen() = close()

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setupOrder()
    }

    /**
     * Each licensed file is checked (onLicensedCoroutine) before the result is shown.
     */
    override fun checkLicensed(activity: ToolbarActivity, assetsByLicenseId: Map<String, Collection<Asset>>) {
        // This runs on backgroundDispatcher in the activity's lifecycleScope, so it is cancelled
        // when the activity is destroyed. Only the EditableMedia entries of licensed are passed
        // on.
        activity.lifecycleScope.launch(backgroundDispatcher) {
            onLicensedCoroutine(assetsByLicenseId, activity, this@LicensePaymentScreen, licensed.filterIsInstance<EditableMedia>())
        }
    }

    override fun onLicenseAssets(
        assetsByLicenseId: Map<String, Collection<Asset>>,
        assets: List<Asset>,
        joParams: JSONObject,
        close: Boolean
    ) {
        // With close set, the newly licensed assets plus the previously licensed ones go to the
        // activity and the screen closes. Otherwise a running payment continues with pay(). The
        // supertype handler runs afterwards in both cases.
        if (close) {
            activity?.handleLicensedAssets(assets + previouslyLicensedAssets)
            closeScreen()
        } else if (isPaying)
            pay()

        super<LicensePayment>.onLicenseAssets(assetsByLicenseId, assets, joParams, close)
    }

    override fun onRemoveFromCart(licenseId: String, fromOnLicensed: Boolean) {
        // Every entry with a matching id is removed. The supertype and the refresh run only if
        // something was removed.
        if (licenseables.removeAll { it.licenseId == licenseId }) {
            super<LicensePayment>.onRemoveFromCart(licenseId, fromOnLicensed)
            refreshAdapter()
        }

        // This runs even when nothing was removed, so an already empty cart still closes the
        // screen unless a payment is running.
        if (licenseables.isEmpty() && !isPaying)
            closeScreen()
    }

    override fun openBusinessUpsell() {
        // Only personal accounts that are not team members, with the upsell enabled, get the
        // workspace setup flow. Its result comes back through onActivityResult with request code
        // 9201. A detached fragment starts nothing.
        if (businessUpsellEnabled() && isPersonalAccount() && !isTeamMember()) {
            activity?.let {
                it.createIntent(
                    AccountSetupActivity::class.java,
                    "argCreateWorkspaceFlow" to true,
                    "argReason" to "Business upsell"
                )
            }?.let { startActivityForResult(it, 9201) }
        } else
            super<LicensePayment>.openBusinessUpsell()
    }

    override fun loadLicenseables() {
        // The cart is saved with a List<License> token, but onCreate reads it back as a list of
        // EditableMedia.
        arguments?.putJson("argLicenseables", licenseables, LicenseablesArgTypeToken())
        super<LicensePayment>.loadLicenseables()
    }

    private class LicenseablesArgTypeToken : TypeToken<List<License>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        /**
         * Missing arguments give an empty cart. The assignment comes before both supertype
         * onCreate calls, so the lateinit is set by the time they run.
         */
        licenseables = arguments?.getJson("argLicenseables", LicenseablesRestoreTypeToken()) ?: ArrayList()

        super<LicensePayment>.onCreate(savedInstanceState)

        super<RecyclerScreenFragment>.onCreate(savedInstanceState)
    }

    private class LicenseablesRestoreTypeToken : TypeToken<List<EditableMedia>>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        /**
         * The !! throws if the fragment is not attached to a ToolbarActivity.
         */
        super<LicensePayment>.setupToolbar(savedInstanceState, toolbarActivity!!)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<RecyclerScreenFragment>.onActivityResult(requestCode, resultCode, data)
        super<LicensePayment>.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<RecyclerScreenFragment>.onSaveInstanceState(outState)
        super<LicensePayment>.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super<RecyclerScreenFragment>.onRestoreInstanceState(savedInstanceState)
        super<LicensePayment>.onRestoreInstanceState(savedInstanceState)

        // An empty cart after restore closes the screen.
        if (licenseables.isEmpty())
            closeScreen()
    }
}
