/*
 * Shows a list of options that subclasses supply through loadItems() and handle through
 * onItemClick(). The screen uses a layout with a refresh button when hasRefreshButton() is true,
 * and a static list otherwise. Every row uses item_option and is filled by BaseViewHolder from the
 * item and getIconId.
 */
package com.dorderio.core.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.base.colorIconInactive
import com.dorderio.core.base.themeColor
import com.dorderio.core.util.setImage
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.setTextResource
import com.dorderio.core.R

abstract class OptionsScreenFragment<T: OptionItem> : RecyclerScreenFragment<T>() {
    override val layoutId: Int
        get() = if (hasRefreshButton()) R.layout.fragment_list_with_refresh_button else R.layout.fragment_static_list

    /**
     * The first load skips the network, and refreshOptions only calls refresh().
     */
    override val doInitialRefreshFromNetwork = false
    override fun refreshOptions() {
        refresh()
    }

    override fun getItemLayoutId(viewType: Int) = R.layout.item_option

    override fun createViewHolder(v: View, viewType: Int): ViewHolder = BaseViewHolder(v)

    /** Theme attribute used to tint the option icon, or null to leave the tint untouched. */
    open fun getIconId(position: Int, item: T): Int? = R.attr.iconActive

    abstract override fun onItemClick(v: View, position: Int)

    abstract override fun loadItems(): List<T>

    open inner class BaseViewHolder(v: View) : ViewHolder(v) {
        // Each view is looked up once per holder, on first use. The as? cast gives null when the
        // view is missing or of another type, and bind then skips that view.
        private val ivIcon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivIcon) as? ImageView }
        private val tvTitle by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.tvTitle) as? TextView }

        override fun bind(position: Int, item: T) {
            ivIcon?.let { ivIcon ->
                getIconId(position, item)?.let {
                    ivIcon.setImageTint(
                        when (it) {
                            // A tint of 0 passes through as is, and the two icon attributes map to
                            // the context's colors. Any other attribute is resolved by themeColor,
                            // so iconInactive gives colorIconInactive.
                            0 -> 0
                            R.attr.iconActive -> itemView.context.colorIconActive
                            R.attr.iconInactive -> itemView.context.colorIconInactive
                            else -> themeColor(it)
                        }
                    )
                }

                // A drawable takes precedence over iconRes; when both are null the image view is
                // left as it was.
                item.icon?.let {
                    ivIcon.setImageDrawable(it)
                } ?: item.iconRes?.let {
                    ivIcon.setImage(it)
                }
            }

            tvTitle?.let { tvTitle ->
                item.title?.let {
                    tvTitle.text = it
                } ?: item.titleRes?.let {
                    tvTitle.setTextResource(it)
                }
            }

            // This is assigned on every bind, so a null description replaces the one from the
            // row's earlier item.
            itemView.contentDescription = item.contentDescription
        }
    }
}
