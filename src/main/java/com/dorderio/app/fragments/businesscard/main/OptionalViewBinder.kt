/*
 * Finds the view with the given id in the holder's item view, returning null when none matches.
 */
package com.dorderio.app.fragments.businesscard.main

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class OptionalViewBinder(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : () -> View? {

    override fun invoke() = holder.itemView.findViewById<View>(id) as? View
}
