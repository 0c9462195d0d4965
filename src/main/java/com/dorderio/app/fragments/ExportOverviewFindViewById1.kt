/*
 * Finds the view with the given id inside the holder's item view anew on each call, caching
 * nothing.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Lambda

class ExportOverviewFindViewById1(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : Lambda<View>(0), Function0<View> {

    override fun invoke(): View = holder.itemView.findViewById(id)

}
