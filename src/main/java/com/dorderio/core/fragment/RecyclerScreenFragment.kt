package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder

/**
 * A screen that lists the items loadItems gives, in a grid when spanCount is over 1. A layout with a
 * bRefresh button refreshes the list on a tap.
 */
abstract class RecyclerScreenFragment<T> : ScreenFragment(), Recycler<T> {
    override val layoutId: Int get() = R.layout.fragment_static_list

    /**
     * Whether the list first calls refreshFromNetwork, rather than only loading its items.
     */
    open val doInitialRefreshFromNetwork: Boolean get() = true

    open val spanCount: Int get() = 1

    open val progressMain: View? get() = view?.findViewById(R.id.progressMain)

    /**
     * No progress is showing.
     */
    open val isIdle: Boolean get() = progressMain?.visibility != View.VISIBLE

    final override var items: List<T> = emptyList()
        protected set

    override val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)

    override fun getFragment(): Fragment = this

    open fun loadItems(): List<T> = emptyList()

    open fun hasRefreshButton(): Boolean = false

    open fun refreshFromNetwork() = refresh()

    /**
     * What the refresh button does.
     */
    open fun refreshOptions() = refreshFromNetwork()

    open fun refresh() {
        items = loadItems()
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        recyclerView.layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount) else LinearLayoutManager(context)
        recyclerView.adapter = RecyclerAdapter(this)
        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener { refreshOptions() }
        if (doInitialRefreshFromNetwork) refreshFromNetwork() else refresh()
    }

    /**
     * Restores what onSaveInstanceState kept, once the recreated screen's views are back.
     */
    open fun onRestoreInstanceState(savedInstanceState: Bundle?) {}

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) onRestoreInstanceState(savedInstanceState)
    }

    abstract inner class ViewHolder(v: View, holdsItem: Boolean = true) : RecyclerViewHolder<T>(this@RecyclerScreenFragment, v, holdsItem) {
        /**
         * The item position the holder shows, or null while it shows none.
         */
        fun validPosition(): Int? = validItemPosition

        /**
         * The item position the holder is bound to now, to check that an answer still belongs to it.
         */
        fun boundPosition(): Int = itemPosition

        /**
         * In a staggered grid, the row takes the list's whole width.
         */
        fun setFullSpan(view: View, fullSpan: Boolean) = setupItemView(view, fullSpan)
    }

    /**
     * The holder of an item row, bound through bindItem.
     */
    abstract inner class ItemViewHolder(v: View) : ViewHolder(v) {
        open fun bindItem(position: Int, item: T) {}

        override fun bind(position: Int, item: T) = bindItem(position, item)
    }

    /**
     * The holder of a row before the items (headerCount of them), which shows no item: bound by its
     * adapter position through bindPosition.
     */
    abstract inner class StaticViewHolder(v: View) : ViewHolder(v, false) {
        open fun bindPosition(position: Int) {}

        final override fun bind(position: Int, item: T) {}

        override fun onPositionChanged(position: Int) = bindPosition(position)
    }

    /**
     * A header row of the list.
     */
    abstract inner class HeaderViewHolder(v: View) : StaticViewHolder(v)
}
