package com.dorderio.app.fragments

import android.view.DragEvent
import android.view.View
import com.dorderio.core.base.recycler.Recycler
import java.lang.ref.WeakReference

/**
 * Scrolls the list while something is dragged near its top or bottom edge (above bottomInset, the
 * height the system bars cover).
 */
open class ScrollOnDragListener(recycler: Recycler<*>) : View.OnDragListener {
    val recyclerRef = WeakReference(recycler)

    var bottomInset = 0

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        val recyclerView = recyclerRef.get()?.takeUnless { it.hasNoRecyclerView() }?.recyclerView ?: return false
        return when (event?.action) {
            DragEvent.ACTION_DRAG_STARTED -> true
            DragEvent.ACTION_DRAG_LOCATION -> {
                // The edge zones are an eighth of the list's height each.
                val edge = recyclerView.height / 8
                when {
                    event.y < edge -> recyclerView.scrollBy(0, -edge / 4)
                    event.y > recyclerView.height - bottomInset - edge -> recyclerView.scrollBy(0, edge / 4)
                }
                true
            }
            else -> false
        }
    }
}
