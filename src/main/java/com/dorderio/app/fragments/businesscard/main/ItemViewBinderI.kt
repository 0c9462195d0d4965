/*
 * Invoking this function object runs a new lookup of the id in the holder's item view every time.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ItemViewBinderI(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View {

    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
