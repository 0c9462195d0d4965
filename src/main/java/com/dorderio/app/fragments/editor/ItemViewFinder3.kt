package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Searches holder.itemView again on every call; the result is never cached.
 *
 * Nothing is cached; each invocation searches the item view again.
 */
class ItemViewFinder3(val holder: RecyclerView.ViewHolder, val viewId: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(viewId)
}
