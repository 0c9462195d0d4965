package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Nothing is cached; each invocation searches the item view again.
 */
class ItemViewFinder3(private val holder: RecyclerView.ViewHolder, private val viewId: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(viewId)
}
