package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Searches holder.itemView again on every call; the result is never cached.
 *
 * viewId must exist under itemView, or invoke fails at runtime.
 */
class ItemViewFinder5(val holder: RecyclerView.ViewHolder, val viewId: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(viewId)
}
