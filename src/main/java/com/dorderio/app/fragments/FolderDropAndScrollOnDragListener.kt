/*
 * Handles a drag over a recycler by running the folder-drop handling, forwarding the event to
 * screen fragments that also handle folder drops, then returning the scroll handling's result.
 */
package com.dorderio.app.fragments

import android.view.DragEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.forEachScreenFragment

class FolderDropAndScrollOnDragListener(recycler: Recycler<*>) : ScrollOnDragListener(recycler), FolderDragListener {
    override var lastDropView: View? = null
    /**
     * Read through recyclerRef on each access, so it may be null and every use below goes through
     * safe calls.
     */
    override val recycler: Recycler<*>?
        get() = recyclerRef.get()

    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        super<FolderDragListener>.onDrag(v, event)

        // Pass the drag on to every screen fragment that also handles folder drops
        (recycler?.getFragment()?.childFragmentManager ?: (recycler?.getFragment()?.activity as? FragmentActivity)?.supportFragmentManager)?.forEachScreenFragment {
            if (it !is FolderDragListener)
                return@forEachScreenFragment false

            it.onDrag(v, event)
            true
        }

        // The folder listener's result is discarded; only the scroll listener decides the return
        // value.
        return super<ScrollOnDragListener>.onDrag(v, event)
    }
}
