/*
 * Turns a view holder and view id into a function returning that child view.
 */
package com.dorderio.app.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewLookup(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> View {
    /**
     * Searches the holder's item view anew on every call; nothing is cached.
     */
    override fun invoke(): View =
        holder.itemView.findViewById(id)
}
