/*
 * On invocation, returns the view carrying the stored id from the holder's item view, looking it
 * up anew each time.
 */
package com.dorderio.app.fragments.library

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

private class FolderViewLookup3(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) :
    () -> View
{
    override fun invoke() = holder.itemView.findViewById<View>(id)
}
