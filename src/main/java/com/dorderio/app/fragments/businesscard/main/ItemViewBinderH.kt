/*
 * Keeps the holder and id, and finds the matching child view afresh in the holder's item view each
 * call.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ItemViewBinderH(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View {

    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
