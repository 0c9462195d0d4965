package com.dorderio.core.util

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A view of the holder's row, looked up once on first read.
 */
fun <V : View> RecyclerView.ViewHolder.bind(@IdRes id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<V>(id)!! }

/**
 * Like bind, for a view that the row may not have.
 */
fun <V : View> RecyclerView.ViewHolder.bindOptional(@IdRes id: Int): Lazy<V?> = lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<V>(id) }
