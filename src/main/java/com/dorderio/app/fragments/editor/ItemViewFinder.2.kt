package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Searches the item view on every call; if the id is missing, this throws rather than returning
 * null.
 */
class ItemViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
