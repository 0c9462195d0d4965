package com.dorderio.app.fragments.editor

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Cache
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.logos.R
import kotlinx.coroutines.launch

/**
 * The colours of the brand kit (argBrandKitContext, an ordinal): its palettes' colours, then its
 * colours, each as its hex value. Opening the picker refreshes both from the kit.
 */
class PullOutColorPicker : RecyclerScreenFragment<String>() {
    val repository get() = Dorderio.repository

    /**
     * The kit the arguments name, null when they name none.
     */
    val optionalBrandKitContext: BrandKitContext?
        get() = arguments?.getInt("argBrandKitContext", -1)?.let { BrandKitContext.entries.getOrNull(it) }

    val brandKitContext: BrandKitContext get() = optionalBrandKitContext ?: BrandKitContext.defaultForEditor()

    override fun loadItems(): List<String> {
        val isCompany = brandKitContext.isCompany
        val colors = Cache.palettes[isCompany].orEmpty().flatMap { it.colors }.map { it.json.optString("value") } +
            Cache.colors[isCompany].orEmpty().map { it.hexCode }
        return colors.filter { it.isNotEmpty() }
    }

    override fun refreshFromNetwork() {
        lifecycleScope.launch {
            loadingVisibility = View.VISIBLE
            fetchColorsForBrandKit()
            fetchPalettesForBrandKit()
            updateAfterRefresh()
            loadingVisibility = View.GONE
        }
    }

    /**
     * Shows the colours and palettes the refresh left in the cache.
     */
    fun applyRefreshedData() = refresh()

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_brand_kit_color

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<String> = object : ViewHolder(v) {
        override fun bind(position: Int, item: String) {
            (itemView as TextView).text = item
            runCatching { Color.parseColor(item) }.onSuccess { itemView.setBackgroundColor(it) }
        }
    }
}
