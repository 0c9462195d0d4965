package com.dorderio.app.fragments.editor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * viewId must exist under itemView, or invoke fails at runtime.
 */
class ItemViewFinder5(private val holder: RecyclerView.ViewHolder, private val viewId: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(viewId)
}
