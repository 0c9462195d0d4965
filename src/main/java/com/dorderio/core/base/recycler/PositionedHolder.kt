package com.dorderio.core.base.recycler

/**
 * The name some lists give the holder of their rows.
 */
typealias PositionedHolder<T> = RecyclerViewHolder<T>
