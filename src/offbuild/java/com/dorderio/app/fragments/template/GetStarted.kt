/*
 * Shows a nested list of get-started actions, using the business or default set depending on
 * isBusiness() and keeping only actions whose availability check passes. getItemViewType,
 * getItemLayoutId and createItemViewHolder must agree on the VIEW_TYPE constants, because the type
 * chosen for a position selects both the layout and the holder that binds it. Every holder sets
 * the title; only the plain holder also sets an icon. A click logs an analytics event and then
 * runs the action's own handler with the host activity.
 */
package com.dorderio.app.fragments.template

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.GetStartedAction
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isBusiness
import com.dorderio.core.base.activity
import com.dorderio.core.base.recycler.FragmentNestedRecycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.analyticsLabel
import com.dorderio.core.util.tintBackground
import com.dorderio.core.util.withAlpha
import com.dorderio.logos.R
import kotlin.LazyThreadSafetyMode

class GetStarted(
    fragment: ScreenFragment,
    recyclerView: RecyclerView,
    viewHolder: RecyclerViewHolder<*>
) : FragmentNestedRecycler<GetStartedAction>(fragment, recyclerView, viewHolder) {

    init {
        // setUp is called once, when the object is constructed.
        setUp()
    }

    companion object {
        private const val VIEW_TYPE_FIRST = 1
        private const val VIEW_TYPE_AI_IMAGE = 2
        private const val VIEW_TYPE_AI_WRITE = 3
    }

    override val doInitialRefreshFromNetwork: Boolean = false

    override fun getItemLayoutId(viewType: Int) =
        when (viewType) {
            // In business mode the first item gets its own layout.
            VIEW_TYPE_FIRST -> if (isBusiness()) R.layout.item_get_started_action_first_business else R.layout.item_get_started_action_first
            VIEW_TYPE_AI_IMAGE -> R.layout.item_get_started_ai_image
            VIEW_TYPE_AI_WRITE -> R.layout.item_get_started_ai_write
            else -> R.layout.item_get_started_action
        }

    override fun refreshFromNetwork() {}

    override fun createExtraViewHolder(view: View, viewType: Int): Nothing {
        // No extra view types are produced here, so reaching this always throws.
        throw IllegalStateException()
    }

    override fun createItemViewHolder(view: View, viewType: Int): RecyclerViewHolder<GetStartedAction> =
        when (viewType) {
            VIEW_TYPE_FIRST -> FirstViewHolder(view)
            VIEW_TYPE_AI_IMAGE -> AiImageViewHolder(view)
            VIEW_TYPE_AI_WRITE -> AiWriteViewHolder(view)
            else -> ViewHolder(view)
        }

    override fun loadItems(): List<GetStartedAction> =
        (if (isBusiness()) GetStartedAction.businessActions() else GetStartedAction.defaultActions())
            .filter { (it.isAvailable)() }

    override fun onItemClick(view: View, position: Int) {
        val item = items[position]

        Analytics.track(
            "Get started click",
            mapOf("item" to analyticsLabel(item))
        )

        // If the view's context has no activity, the click is still tracked but the handler does
        // not run.
        view.context?.activity?.let { activity ->
            (item.onClick)(activity)
        }
    }

    override fun getItemViewType(position: Int) =
        if (position == 0) VIEW_TYPE_FIRST
        else when (items[position]) {
            GetStartedAction.AI_IMAGE -> VIEW_TYPE_AI_IMAGE
            GetStartedAction.AI_WRITE -> VIEW_TYPE_AI_WRITE
            else -> 0
        }

    private open inner class BaseViewHolder(v: View) : RecyclerViewHolder<GetStartedAction>(this@GetStarted, v) {
        /**
         * The view lookup is put off until the first bind and then reused, with no locking.
         */
        private val tvTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }

        /**
         * Each action supplies its own applyTitle function, so it decides how its title is written
         * into the view.
         */
        override fun bind(position: Int, item: GetStartedAction) {
            (item.applyTitle).invoke(tvTitle, item.title)
        }
    }

    private inner class ViewHolder(v: View) : BaseViewHolder(v) {
        private val ivImage by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivImage) }

        override fun bind(position: Int, item: GetStartedAction) {
            super.bind(position, item)

            ivImage.setImageResource(
                if (isBusiness()) {
                    // The business icon is used when business mode is on, and the normal icon
                    // otherwise.
                    item.businessIcon
                } else {
                    item.icon
                }
            )
        }
    }

    private inner class FirstViewHolder(v: View) : BaseViewHolder(v) {
        /**
         * The tint is applied once, when the holder is created, not on every bind.
         */
        init {
            if(isBusiness()) {
                itemView.findViewById<View>(R.id.rlBackground).run {
                    tintBackground(v.context.themeColor().withAlpha(51))
                }
            }
        }
    }

    private inner class AiImageViewHolder(v: View) : BaseViewHolder(v) {
        init {
            if (isBusiness()) {
                // The AI image label uses the primary colour with alpha 128, so it is dimmer than
                // the AI write label.
                itemView.findViewById<TextView>(R.id.tvAi).setTextColor(
                    v.context.themeColor(androidx.appcompat.R.attr.colorPrimary).withAlpha(128)
                )
            }
        }
    }

    private inner class AiWriteViewHolder(v: View) : BaseViewHolder(v) {
        init {
            if (isBusiness()) {
                itemView.findViewById<TextView>(R.id.tvAi).setTextColor(
                    v.context.themeColor(androidx.appcompat.R.attr.colorPrimary)
                )
            }
        }
    }
}
