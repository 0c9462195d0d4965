package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/*
* Find an item specific view to bind
* */
/**
 * Searches the item view on every call; if the id is missing, this throws rather than returning
 * null.
 *
 * Searches holder.itemView afresh on each call, so no view reference is kept between calls.
 */
class ItemViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> View {
    /**
     * Looked up on each call; a missing id fails on null.
     */
    override fun invoke(): View {
        return holder.itemView.findViewById(id)
    }
}
