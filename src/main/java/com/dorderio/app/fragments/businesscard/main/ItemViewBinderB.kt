/*
 * Works as a function object that reads the holder's item view on each call and returns its child
 * with the id.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ItemViewBinderB(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View {

    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
