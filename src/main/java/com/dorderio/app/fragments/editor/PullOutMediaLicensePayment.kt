/*
 * Shows the media that still need a license before an export and lets the user pay for them or
 * skip. It builds on LicensePaymentScreen, which supplies the order, price and credit views
 * through the overridden properties. onCreateView reads the export flow and exit flag from the
 * arguments, labels the order button and, when nothing is left to pay on an unpaid account, shows
 * a stock-image upsell. Both the skip button and onLicenseAssets send events that carry that flow
 * name and flag. Licensed assets either pile up in previouslyLicensedAssets or are handed off all
 * together when the screen closes.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Asset
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.License
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.hasPaidSubscription
import com.dorderio.app.utilities.setBrandKitContextPreference
import com.dorderio.app.utilities.stockImageMillionCount
import com.dorderio.app.utilities.handleLicensedAssets
import com.dorderio.app.utilities.usesShutterstock
import com.dorderio.core.base.getPluralString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.recycler.PositionedHolder
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.argumentTextId
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withArgs
import com.dorderio.logos.R

import kotlinx.coroutines.launch

import org.json.JSONObject

class PullOutMediaLicensePayment : LicensePaymentScreen() {
    override val screen = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT
    private val orderTotalLayout by ViewProperty<View>(this, R.id.llOrderTotal)
    private val availableCreditsView by ViewProperty<TextView>(this, R.id.tvAvailableCredits, true)
    private val contextButton by ViewProperty<TextView>(this, R.id.bContext, true)
    private val orderButton by ViewProperty<TextView>(this, R.id.bOrder, true)
    private val buyCreditButton by ViewProperty<TextView>(this, R.id.bBuyCredit, true)
    private val listShadow by ViewProperty<View>(this, R.id.vListShadow, true)
    private val priceView by ViewProperty<TextView>(this, R.id.tvPrice, true)
    private val skipButton by ViewProperty<TextView>(this, R.id.bSkip)
    private val descriptionView by ViewProperty<TextView>(this, R.id.tvDescription)
    /**
     * Null when the argument is missing or outside the enum's range. Null keeps the default order
     * text and sends a null flow name in events.
     */
    private var exportFlow: ExportFlow? = null
    private var exitFlow = false
    override val orderTotalView: View get() = orderTotalLayout
    override val priceViewValue: TextView? get() = priceView
    override val orderView: TextView? get() = orderButton
    override val contextView: TextView? get() = contextButton
    override val creditsView: TextView? get() = availableCreditsView
    override val buyCreditView: TextView? get() = buyCreditButton
    override val shadowView: View? get() = listShadow
    override val layoutId get() = R.layout.fragment_pull_out_media_license_payment
    override val doInitialRefreshFromNetwork: Boolean get() = false

    /**
     * The initializer bypasses the setter, so the default context is not written to preferences
     * until something assigns this property.
     */
    override var brandKitContext: BrandKitContext = BrandKitContext.defaultContext()
        set(value) {
            field = value
            setBrandKitContextPreference(value.preferenceValue())
        }

    override fun createViewHolder(v: View, viewType: Int): PositionedHolder<License> =
        LicensePayment.LicenseViewHolder(this, v)

    override fun getItemLayout(viewType: Int) = R.layout.item_licenseable_media

    override fun onItemClick(v: View, position: Int) {
        toolbarActivity?.let { activity ->
            val fragment = DialogScreen.IMAGE_VIEWER.create()
            // The clicked item is passed to the image viewer as JSON. Nothing opens unless
            // toolbarActivity is non-null.
            fragment.withArgs("argLicenseable" to items[position].toJson())
            activity.showDialogFragment(fragment)
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        rvList?.setNestedScrollingEnabled(false)
        // A missing argument falls back to -1, and getOrNull turns -1 or any index past the last
        // constant into null. For example, 0 maps to the first ExportFlow constant and 99 maps to
        // null.
        exportFlow = (arguments?.getInt("argExportFlow", -1) ?: -1).let { ExportFlow.values().getOrNull(it) }
        // Compared with true because arguments may be null.
        exitFlow = arguments?.getBoolean("argExitFlow") == true
        if (exportFlow != null) {
            orderView?.setText(
                when (exportFlow!!) {
                    ExportFlow.SHARE -> R.string.buy_and_share
                    ExportFlow.DOWNLOAD -> R.string.buy_and_download
                    ExportFlow.CONVERT -> R.string.buy_and_convert
                    ExportFlow.PRINT -> R.string.buy_and_print
                    ExportFlow.SCHEDULE -> R.string.buy_and_schedule
                }
            )
            // With an export flow, skipping means exporting a watermarked draft instead.
            skipButton.setTextResource(R.string.download_watermarked_draft)
        } else if (argumentTextId() != 0L) orderView?.setText(argumentTextId().toInt())

        // Nothing left to pay, so advertise unlimited stock access instead
        if (!hasPaidSubscription() && totalPrice() <= 0.0) {
            // If any item is a business upsell, the "get pro plus" prefix is left out of the
            // description.
            val proOnlyAssets = licenseables.any { it.businessUpsell }
            val totalImages = stockImageMillionCount(proOnlyAssets)
            // Built as an optional prefix plus one line. If Shutterstock is not used, the line is
            // the partner text. Otherwise it is the plural with the million count, or the generic
            // text when that count is 0 or less. For example, no upsell items and a count of 5
            // gives "<get_pro_plus> | <plural for 5>".
            descriptionView.text =
                "${if (proOnlyAssets) "" else "${getStringResource(R.string.get_pro_plus)} | "}${
                    if (!usesShutterstock())
                        getStringResource(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
                    else if (totalImages > 0)
                        getPluralString(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, totalImages)
                    else
                        getStringResource(R.string.unlimited_access_to_over_x_professional_shutterstock_images)
                }"
            descriptionView.visibility = View.VISIBLE
        }

        skipButton.setOnClickListener {
            // Hides the picker, then continues unlicensed with the flow name (possibly null) and
            // exitFlow.
            Event("cmdHidePullOutPicker").send()
            Event("cmdProceedUnlicensed", exportFlow?.name, flag = exitFlow).send()
        }
    }

    override fun onLicenseAssets(
        assetsByLicenseId: Map<String, Collection<Asset>>,
        assets: List<Asset>,
        joParams: JSONObject,
        close: Boolean
    ) {
        // Read here, before clearSelection runs below, so the cmdOnLicensed event reports the
        // items as they stood at this point.
        val licensed = itemsToLicense

        toolbarActivity?.run {
            // The activity's hashCode tags this ping and the later cmdOnLicensed or
            // cmdOnLicensedFail event, so those can be matched to it.
            Event("cmdOnLicensedPing", hashCode()).send()

            if (close) {
                // On close, this batch and every earlier batch are handed off together.
                handleLicensedAssets(assets + previouslyLicensedAssets)
            } else {
                clearSelection()
                // When the screen stays open, the batch is kept so that a later close still
                // includes it.
                previouslyLicensedAssets = previouslyLicensedAssets + assets
                if (showingOrder)
                    refreshOrder()
            }

            lifecycleScope.launch(backgroundDispatcher) {
                // Checked on the background dispatcher. If the activity is finishing or destroyed,
                // only the failure event is sent.
                if (!isFinishing && !isDestroyed) {
                    Event(
                        "cmdOnLicensed", exportFlow?.name, this@run.hashCode(),
                        items = licensed, data = assetsByLicenseId, flag = exitFlow
                    ).send()
                } else {
                    Event("cmdOnLicensedFail", this@run.hashCode()).send()
                }
            }
        }

        // Sent right after the coroutine is launched, so it does not wait for the cmdOnLicensed
        // event.
        if (close)
            sendCommand("cmdHidePullOutPicker")
    }
}
