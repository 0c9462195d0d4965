package com.dorderio.core.base.recycler

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.fragment.ScreenFragment

/**
 * A list inside a row of another list, held by the row's holder.
 */
abstract class NestedRecycler<T>(override val recyclerView: RecyclerView) : Recycler<T> {
    final override var items: List<T> = emptyList()
        private set

    open fun loadItems(): List<T> = emptyList()

    /**
     * Gives the list its adapter and its items.
     */
    fun setUp() {
        recyclerView.adapter = RecyclerAdapter(this)
        refresh()
    }

    fun refresh() {
        items = loadItems()
        adapter?.notifyDataSetChanged()
    }
}

/**
 * A nested list in a row of a screen's list.
 */
abstract class FragmentNestedRecycler<T>(
    private val fragment: ScreenFragment,
    recyclerView: RecyclerView,
    viewHolder: RecyclerViewHolder<*>
) : NestedRecycler<T>(recyclerView) {
    init {
        viewHolder.setNestedRecycler(this)
    }

    override fun getFragment(): Fragment = fragment
}
