/*
 * Stores the holder and view id, and finds the matching view under the holder's item view only
 * when invoked.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class ItemViewBinderD(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View {

    override fun invoke(): View = holder.itemView.findViewById<View>(id)
}
