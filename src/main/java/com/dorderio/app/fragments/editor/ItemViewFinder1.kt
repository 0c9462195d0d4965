package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Searches holder.itemView again on every call; the result is never cached.
 *
 * Lookup runs on every call, so it reflects the holder's current itemView.
 */
class ItemViewFinder1(val holder: RecyclerView.ViewHolder, val viewId: Int) : () -> View {
    /**
     * No view with viewId fails here instead of returning null.
     */
    override fun invoke(): View = holder.itemView.findViewById<View>(viewId)
}
