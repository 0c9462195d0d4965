/*
 * Each invocation searches the holder's current item view for the id, so a rebound holder gives
 * the current child.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ItemViewBinderC(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View {

    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
