package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Searches holder.itemView again on every call; the result is never cached.
 *
 * Deferred lookup: safe to construct before the item layout is bound.
 */
class ItemViewFinder6(val holder: RecyclerView.ViewHolder, val viewId: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(viewId)
}
