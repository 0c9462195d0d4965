/*
 * Looks up the id in the holder's item view on every call and returns the match without checking
 * its type.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ItemViewFinderAlt(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> View {
    override fun invoke(): View {
        return holder.itemView.findViewById(id)
    }
}
