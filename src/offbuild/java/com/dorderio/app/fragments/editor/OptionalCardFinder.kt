/*
 * Looks up a view by id in the holder's item view on each invoke, so nothing is cached; the as?
 * cast yields null when the id is missing or the view is not a CardView.
 */
package com.dorderio.app.fragments.editor

import android.view.View

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import ea.ViewProvider

class OptionalCardFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : ViewProvider<CardView?> {
    override fun invoke(): CardView? = holder.itemView.findViewById<View>(id) as? CardView
}
