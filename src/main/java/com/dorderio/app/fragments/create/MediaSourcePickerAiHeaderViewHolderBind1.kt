/*
 * Function object that looks up the view with the given id in the holder's item view, repeating
 * the lookup on every call.
 */
package com.dorderio.app.fragments.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class MediaSourcePickerAiHeaderViewHolderBind1(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
