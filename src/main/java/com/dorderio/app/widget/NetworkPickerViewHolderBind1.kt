/*
 * Wraps a view holder and a view id as a no-argument function that looks up that child view.
 */
package com.dorderio.app.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class NetworkPickerViewHolderBind1(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
