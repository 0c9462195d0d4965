/*
 * Each invocation finds the view with the stored id within the RecyclerView holder's item view,
 * repeating the lookup every time.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

private class TextOptionItemView(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) :
    () -> View
{
    override fun invoke() = holder.itemView.findViewById<View>(id)
}
