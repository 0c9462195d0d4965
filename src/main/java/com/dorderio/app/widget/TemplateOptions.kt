/*
 * Shows a dialog of template actions and turns the chosen one into an event or an activity launch.
 * loadItems keeps only the enum values allowed by permission checks and by boolean flags in the
 * fragment arguments. getItemViewType, getItemLayoutId and createViewHolder all switch on
 * BADGE_VIEW, so items with a badge get their own layout and holder. bindView maps the item at a
 * position to its command, then dismisses the dialog.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.TemplateAction
import com.dorderio.app.model.TemplateAction.AUTOMATION
import com.dorderio.app.model.TemplateAction.AUTOMATION_ALL
import com.dorderio.app.model.TemplateAction.EDITOR
import com.dorderio.app.model.TemplateAction.MANAGE
import com.dorderio.app.model.TemplateAction.VIEW
import com.dorderio.app.utilities.applyColor
import com.dorderio.app.utilities.canAutomateTemplates
import com.dorderio.app.utilities.canManageTemplates
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.applyPadding
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.eventSourceId
import com.dorderio.core.util.eventSourceNumber
import com.dorderio.logos.R
import kotlin.LazyThreadSafetyMode

class TemplateOptions : OptionsDialogFragment<TemplateAction>() {
    companion object {
        /**
         * Value getItemViewType returns for items with a badge; any other value, here 0, falls
         * back to the base layout and holder.
         */
        private const val BADGE_VIEW = 1
    }

    override val name = "Template Options"

    /**
     * Read once, on first access; null when there are no arguments or no such key, and then passed
     * as null into the automation events.
     */
    private val campaignId by lazy { arguments?.getString("argCampaignId") }

    override fun loadItems(): List<TemplateAction> =
            TemplateAction.values()
                .filter {
                    when (it) {
                        // The `== true` check counts missing arguments as false, so the permission
                        // and the argument flag must both hold.
                        AUTOMATION -> canAutomateTemplates() && arguments?.getBoolean("argAutomatedTemplate") == true
                        AUTOMATION_ALL -> canAutomateTemplates() && arguments?.getBoolean("argAutomatedCollection") == true
                        EDITOR, VIEW -> true
                        MANAGE -> canManageTemplates()
                    }
                }

    override fun getItemIcon(i: Int, item: TemplateAction) = R.attr.iconInactive

    override fun getItemLayoutId(i: Int): Int =
        if (i == BADGE_VIEW)
            R.layout.item_option_badge
        else
            super.getItemLayoutId(i)

    override fun createViewHolder(v: View, i: Int) =
        if (i == BADGE_VIEW)
            BadgeViewHolder(v)
        else
            super.createViewHolder(v, i)

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        recyclerView.applyPadding(8.dpToPx())
    }

    /**
     * Must agree with getItemLayoutId and createViewHolder; otherwise a badge holder could be
     * bound to an item without a badge.
     */
    override fun getItemViewType(i: Int) = if (items[i].badge != null) BADGE_VIEW else 0

    private inner class BadgeViewHolder(v: View) : BaseViewHolder(v) {
        /**
         * NONE skips locking; the first lookup happens in the init block below.
         */
        private val tvBadge by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvBadge) }

        init {
            // Tints the badge background only when themeColor returns a value; otherwise the
            // drawable keeps its own color.
            tvBadge.context.themeColor()?.let {
                tvBadge.background.applyColor(it.toInt(), 0, tvBadge.context, true)
            }
        }

        override fun bind(i: Int, item: TemplateAction) {
            super.bind(i, item)

            // The `!!` relies on getItemViewType, which creates this holder only for items whose
            // badge is non-null.
            tvBadge.setText(item.badge!!)
        }
    }

    override fun bindView(v: View, i: Int) {
        when (val item = items[i]) {
            AUTOMATION, AUTOMATION_ALL -> {
                // The intro is sent instead of starting automation until this preference is true;
                // both events carry the same payload, and flag is true only for AUTOMATION_ALL.
                if (!sharedPrefs().getBoolean("prefsKeyAutoCreateIntroShown", false)) {
                    val sourceId = eventSourceId()
                    val sourceNumber = eventSourceNumber()
                    val campaignId = campaignId
                    val onlyThisCollection = item == AUTOMATION_ALL
                    Event("cmdShowTemplateAutomationIntro", campaignId, sourceNumber, flag = onlyThisCollection, id = sourceId).send()
                } else {
                    val sourceId = eventSourceId()
                    val sourceNumber = eventSourceNumber()
                    val campaignId = campaignId
                    val onlyThisCollection = item == AUTOMATION_ALL
                    Event("cmdStartTemplateAutomationActivity", campaignId, sourceNumber, flag = onlyThisCollection, id = sourceId).send()
                }
            }

            EDITOR, VIEW -> {
                val sourceId = eventSourceId()
                val sourceNumber = eventSourceNumber()
                // flag is true for EDITOR and false for VIEW.
                Event("cmdOpenTemplateEdit", flag = item == EDITOR, id = sourceId, number = sourceNumber).send()
            }

            MANAGE -> {
                val reasonForPurchase = "Manage template"
                // With no attached activity, no intent is built and nothing starts, but the dialog
                // is still dismissed.
                activity?.let {
                    it.createIntent(DesktopFeaturesActivity::class.java,
                        "argReason" to reasonForPurchase
                    )
                }?.let { startActivity(it) }
            }
        }

        // Runs after every branch, so each choice closes the dialog.
        dismiss()
    }
}
