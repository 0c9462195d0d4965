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
        private set

    override val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)

    override fun getFragment(): Fragment = this

    open fun loadItems(): List<T> = emptyList()

    open fun hasRefreshButton(): Boolean = false

    open fun refreshFromNetwork() = refresh()

    /**
     * What the refresh button does.
     */
    open fun refreshOptions() = refreshFromNetwork()

    fun refresh() {
        items = loadItems()
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        recyclerView.layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount) else LinearLayoutManager(context)
        recyclerView.adapter = RecyclerAdapter(this)
        view?.findViewById<View>(R.id.bRefresh)?.setOnClickListener { refreshOptions() }
        if (doInitialRefreshFromNetwork) refreshFromNetwork() else refresh()
    }

    abstract inner class ViewHolder(v: View) : RecyclerViewHolder<T>(this@RecyclerScreenFragment, v)
}
