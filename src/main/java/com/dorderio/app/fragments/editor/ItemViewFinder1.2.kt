package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Lookup runs on every call, so it reflects the holder's current itemView.
 */
class ItemViewFinder1(private val holder: RecyclerView.ViewHolder, private val viewId: Int) : () -> View {
    /**
     * No view with viewId fails here instead of returning null.
     */
    override fun invoke(): View = holder.itemView.findViewById<View>(viewId)
}
