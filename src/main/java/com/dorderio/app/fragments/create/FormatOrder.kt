package com.dorderio.app.fragments.create

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BaseFormat
import com.dorderio.app.model.LayoutFormat
import com.dorderio.core.base.formatDouble
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.bindOptional
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlinx.coroutines.launch

/**
 * A list of format groups (view type 1) that expand, one at a time, into their formats (view type 0),
 * below headerCount() header rows (view type -2) and above the custom-size row (view type -1). The sizes
 * are fetched once when the size repository has none.
 */
abstract class FormatOrder : RecyclerScreenFragment<BaseFormat>() {
    val sizeRepository get() = Dorderio.sizeRepository

    private var expandedKey: String? = null

    /**
     * The item position of the expanded group; -1 when none is.
     */
    val expandedPosition: Int get() = items.indexOfFirst { it !is LayoutFormat && it.key == expandedKey }

    abstract fun buildItems(): List<BaseFormat>

    open fun headerCount() = 1

    open fun headerViewType() = -2

    open fun isFiltered() = false

    override val headerCount: Int get() = headerCount()

    /**
     * The custom-size row, after the groups.
     */
    override val footerCount: Int get() = 1

    fun currentActivity() = activity

    /**
     * The groups that have formats, with their formats by title when sorted.
     */
    fun orderFormats(groups: List<BaseFormat>, sorted: Boolean): List<BaseFormat> =
        groups.filter { it.formats.isNotEmpty() }.onEach { group -> if (sorted) group.formats = group.formats.sortedBy { it.title } }

    override fun loadItems(): List<BaseFormat> =
        buildItems().flatMap { group -> listOf(group) + if (group.key == expandedKey) group.formats else emptyList() }

    override fun refreshFromNetwork() {
        if (sizeRepository.sizes.isNotEmpty()) return refresh()
        progressMain?.visibility = View.VISIBLE
        lifecycleScope.launch {
            val response = sizeRepository.fetchSizes()
            progressMain?.visibility = View.GONE
            if (response.success) refresh() else toast(response.message ?: getString(R.string.error))
        }
    }

    fun expand(position: Int) {
        expandedKey = items[position].key
        refresh()
    }

    fun collapse(position: Int) {
        expandedKey = null
        refresh()
    }

    override fun getItemViewType(position: Int): Int = if (items[position] is LayoutFormat) 0 else 1

    override fun getItemLayoutId(viewType: Int): Int = getItemLayout(viewType)

    open fun getItemLayout(viewType: Int): Int = R.layout.item_format_header

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<BaseFormat> = SimpleViewHolder(v)

    /**
     * A row with the format's or group's title, and a format's size; a group shows whether it is open.
     */
    open inner class SimpleViewHolder(v: View) : ViewHolder(v) {
        private val tvTitle: TextView? by bindOptional(R.id.tvTitle)
        private val tvSize: TextView? by bindOptional(R.id.tvSize)

        override fun bind(position: Int, item: BaseFormat) {
            tvTitle?.text = item.title
            tvSize?.text = if (item is LayoutFormat) "${item.width.formatDouble()} × ${item.height.formatDouble()} ${item.unit}" else null
            itemView.isActivated = item !is LayoutFormat && item.key == expandedKey
        }
    }
}
