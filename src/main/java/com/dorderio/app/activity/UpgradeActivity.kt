package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dorderio.app.model.CommandEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.isSuccess
import com.dorderio.app.utilities.monthlyAiCredits
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatIntWithSeparators
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlin.jvm.internal.Ref

/**
 * The upgrade screen: buying the pro plan through Play Billing (BillingHelper). A purchase unlocks
 * pro (cmdNotifyProUnlocked) and closes the screen. The screen keeps its content inside the system
 * bars, and its image below a display cutout (UpgradeInsetsListener).
 */
class UpgradeActivity : ToolbarActivity(), PurchasesUpdatedListener {
    private val billingHelper = BillingHelper()

    override fun layoutId(): Int = R.layout.activity_upgrade

    override fun setupViews(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tvUpgradeCredit).text =
            getFormattedString(R.string.s_ai_credits_per_month, monthlyAiCredits().formatIntWithSeparators())
        findViewById<View>(R.id.bSubscribe).setOnClickListener { subscribe() }
        val root = findViewById<View>(R.id.llUpgrade)
        val insetsListener = UpgradeInsetsListener(Ref.IntRef(), { null }, this, R.id.tvUpgradeTitle, Ref.IntRef(), findViewById(R.id.ivUpgrade),
            root.paddingStart, root.paddingEnd, root.paddingBottom, dpToPx(24))
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets -> insetsListener(v, insets) as WindowInsetsCompat }
    }

    private fun subscribe() {
        Analytics.track("upgrade subscribe clicked")
        billingHelper.initialize(this, this) { setup ->
            if (!isSuccess(setup)) return@initialize showNotPurchased()
            billingHelper.queryInventory(subscriptionSkus = listOf(PLAN)) { _, details, _ ->
                details.firstOrNull()?.let { billingHelper.launchBillingFlow(this, it) } ?: showNotPurchased()
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !purchases.isNullOrEmpty()) {
            CommandEvent("cmdNotifyProUnlocked").send()
            finish()
        } else showNotPurchased()
    }

    /**
     * Where the user came to this screen from (argReason), as links to other apps name it.
     */
    fun linkSource(): String = intent.getStringExtra("argReason") ?: "upgrade"

    private fun showNotPurchased() = runOnUiThread { toast(this, R.string.the_purchase_could_not_be_completed) }

    override fun onDestroy() {
        billingHelper.disconnect()
        super.onDestroy()
    }

    companion object {
        const val PLAN = "pro_plus_monthly"

        /**
         * Fits the screen to the window insets: the root keeps its start, end and bottom paddings
         * inside the system bars, the view (viewSupplier's, else the one with viewId) starts below
         * the status bar, and the image below the status bar or display cutout by cutoutPadding.
         * The left and top insets go into the refs; the insets are returned unconsumed.
         */
        fun applyWindowInsets(
            leftInsetRef: Ref.IntRef,
            viewSupplier: () -> Any?,
            activity: UpgradeActivity,
            viewId: Int,
            topInsetRef: Ref.IntRef,
            imageView: ImageView,
            startPadding: Int,
            endPadding: Int,
            bottomPadding: Int,
            cutoutPadding: Int,
            root: View,
            insets: WindowInsetsCompat
        ): WindowInsetsCompat {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            leftInsetRef.element = bars.left
            topInsetRef.element = bars.top
            root.setPaddingRelative(startPadding + bars.left, root.paddingTop, endPadding + bars.right, bottomPadding + bars.bottom)
            ((viewSupplier() as? View) ?: activity.findViewById(viewId))?.updatePadding(top = bars.top)
            (imageView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = maxOf(bars.top, cutout.top) + cutoutPadding
                imageView.layoutParams = it
            }
            return insets
        }
    }
}
