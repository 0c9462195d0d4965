package com.dorderio.app.fragments.editor

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import ea.ViewProvider

/**
 * Searches holder.itemView afresh on each call, so no view reference is kept between calls.
 */
class ItemViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : ViewProvider<View> {
    override fun invoke(): View = holder.itemView.findViewById(id)
}
