package com.dorderio.app.fragments.library

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Looks up an optional view by id in the holder's item view, returning null when it is absent.
 */
class BrandKitLogosItemViewLookup(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> View? {
    override fun invoke(): View? {
        // Searches again on every call, so views added or removed since construction are
        // reflected.
        return holder.itemView.findViewById(id)
    }
}
