package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Deferred lookup: safe to construct before the item layout is bound.
 */
class ItemViewFinder6(private val holder: RecyclerView.ViewHolder, private val viewId: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(viewId)
}
