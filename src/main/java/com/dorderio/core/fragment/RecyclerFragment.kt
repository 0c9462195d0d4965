/*
 * A plain fragment lists items in its recyclerView. onCreateView inflates layoutId, and the
 * framework's onViewCreated passes on to the one-argument overload. That overload sets a grid or
 * linear layout manager, attaches a RecyclerAdapter over this fragment and calls refresh. refresh
 * replaces items with loadItems and redraws every row. recyclerView is found through requireView,
 * so it throws before the view exists or after it is gone.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerViewHolder

/**
 * A fragment, not a screen of its own, that lists the items loadItems gives; onContentEmpty runs when
 * there are none.
 */
abstract class RecyclerFragment<T> : Fragment(), Recycler<T> {
    open val name: String get() = javaClass.simpleName

    @get:LayoutRes
    open val layoutId: Int get() = R.layout.fragment_static_list

    open val spanCount: Int get() = 1

    /**
     * Only refresh replaces the list, so the adapter's count and the items stay in step.
     */
    final override var items: List<T> = emptyList()
        private set

    override val recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)

    override fun getFragment(): Fragment = this

    open fun loadItems(): List<T> = emptyList()

    open fun onContentEmpty() {}

    fun refresh() {
        items = loadItems()
        adapter?.notifyDataSetChanged()
        // This runs on every refresh that yields no items, not only the first.
        if (items.isEmpty()) onContentEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layoutId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated(savedInstanceState)
    }

    open fun onViewCreated(savedInstanceState: Bundle?) {
        // A spanCount of 1 or less gives a single column; 3 gives a three-column grid.
        recyclerView.layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount) else LinearLayoutManager(context)
        recyclerView.adapter = RecyclerAdapter(this)
        refresh()
    }

    /**
     * As an inner class, each holder takes this fragment as its Recycler.
     */
    abstract inner class ItemViewHolder(v: View) : RecyclerViewHolder<T>(this@RecyclerFragment, v)
}
