/*
 * Looks up a view by id in the holder's item view on each invoke, so nothing is cached; the as?
 * cast yields null when the id is missing or the view is not an ImageView.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import ea.ViewProvider

class OptionalImageFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : ViewProvider<ImageView?> {
    override fun invoke(): ImageView? = holder.itemView.findViewById<View>(id) as? ImageView
}
