/*
 * Resolves a view by id in the holder's item view on every invoke and returns it as the
 * caller-chosen view type T.
 */
package com.dorderio.app.fragments.editor

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import ea.ViewProvider

class TypedItemViewFinder<T : View>(private val holder: RecyclerView.ViewHolder, private val id: Int) : ViewProvider<T> {
    override fun invoke(): T = holder.itemView.findViewById(id)
}
