/*
 * When invoked, looks up the child view with the given id inside the holder's item view, searching
 * again on each call.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

private class ImageOptionItemView(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) :
    () -> View
{
    override fun invoke() = holder.itemView.findViewById<View>(id)
}
