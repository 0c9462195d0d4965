package com.dorderio.app.fragments

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Build
import android.view.DragEvent
import android.view.View
import android.view.ViewParent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Event
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.logException
import java.util.concurrent.CancellationException

interface FolderDragListener : View.OnDragListener {
    /**
     * The drop view that is currently highlighted as the drag target, if any.
     */
    var lastDropView: View?

    val recycler: Recycler<*>?

    private val recyclerView: RecyclerView?
        get() = recycler?.run { if (!hasNoRecyclerView()) this.recyclerView else null }

    /**
     * Highlights the drop targets while dragging and posts a parent update when an item is dropped on one.
     *
     * @return true if the event was consumed
     */
    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        return when (event?.action) {
            DragEvent.ACTION_DRAG_STARTED -> {
                // Returns true, which keeps this listener receiving the later events of this drag.
                // lastDropView is kept.
                forEachDropView(v, startDrag = true) { dropView, provider ->
                    ObjectAnimator.ofPropertyValuesHolder(dropView,
                        PropertyValuesHolder.ofFloat("scaleX", provider.highlightScale),
                        PropertyValuesHolder.ofFloat("scaleY", provider.highlightScale)
                    ).apply {
                        duration = 200
                        // One reversed repeat makes a 400 ms pulse that returns to the starting
                        // scale.
                        repeatCount = 1
                        repeatMode = ValueAnimator.REVERSE
                    }.start()
                }
            }

            DragEvent.ACTION_DRAG_ENTERED,
            DragEvent.ACTION_DRAG_LOCATION,
            DragEvent.ACTION_DRAG_EXITED -> {
                val dragEvent = event!!
                val hoveredView = getItemView(v, dragEvent)

                if (hoveredView != null) {
                    val rv = recyclerView
                    val vh = rv?.getChildViewHolder(hoveredView)
                    val dt = vh as? DropTarget

                    // Without a dedicated drop view, the whole item is highlighted.
                    val dropView = dt?.dropAtView ?: hoveredView

                    // Re-evaluate when a different view is under the drag, or when the target has
                    // its own dropAtView, since a hit then depends on the position inside that
                    // smaller view. An item that is already highlighted as a whole is left alone.
                    if (dropView != lastDropView || dropView != hoveredView) {
                        // dt can only be non-null if rv was non-null, so the assertion holds.
                        // EXITED always falls through to deselection.
                        if (dragEvent.action != DragEvent.ACTION_DRAG_EXITED && dt != null && dt.isHit(dragEvent, rv!!, hoveredView, dropView)) {
                            if (dropView != lastDropView) {
                                deselectLastDropView()
                                dropView.isSelected = true

                                ObjectAnimator.ofPropertyValuesHolder(dropView,
                                    PropertyValuesHolder.ofFloat("scaleX", dt.highlightScale),
                                    PropertyValuesHolder.ofFloat("scaleY", dt.highlightScale)
                                ).apply {
                                    duration = 200
                                }.start()

                                lastDropView = dropView
                            }
                        } else {
                            deselectLastDropView()
                        }
                    }

                    // Only ENTERED is reported as consumed; LOCATION and EXITED return false once
                    // handled.
                    dragEvent.action == DragEvent.ACTION_DRAG_ENTERED
                } else // No item under the drag location
                    deselectLastDropView(enterDrag = dragEvent.action == DragEvent.ACTION_DRAG_ENTERED)
            }

            DragEvent.ACTION_DROP -> {
                val dragEvent = event!!
                val hoveredView = getItemView(v, dragEvent)

                if (hoveredView != null) {
                    val rv = recyclerView
                    val vh = rv?.getChildViewHolder(hoveredView)
                    val dt = vh as? DropTarget

                    // No dropView is passed, so the hit test uses dropAtView or the whole item, as
                    // the highlight did.
                    if (dt != null && rv != null && dt.isHit(dragEvent, rv, hoveredView)) {
                        val draggedItem = dragEvent.localState
                        Event("cmdUpdateParentIdOfElement", data = draggedItem, extra = dt.parent).send()
                    }
                }

                // Always false, even after the update event has been sent.
                false
            }

            DragEvent.ACTION_DRAG_ENDED -> {
                // Scale and selection are reset immediately, without animation, and lastDropView
                // is cleared.
                forEachDropView(v) { dropView, _ ->
                    dropView.scaleX = 1f
                    dropView.scaleY = 1f
                    dropView.isSelected = false
                }
            }

            else -> false
        }
    }

    companion object {
        /**
         * Starts dragging [v] with [item] as the local state.
         *
         * @return the error that occurred, or null on success
         */
        fun startDrag(recycler: Recycler<*>, v: View, item: Any): Throwable? = try {
            val shadow = View.DragShadowBuilder(v)

            // startDragAndDrop exists only from API 24; older versions use the deprecated
            // startDrag.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                v.startDrag(null, shadow, item, 0)
            else
                v.startDragAndDrop(null, shadow, item, 0)

            recycler.refresh(0)
            null
        } catch (t: Throwable) {
            // Cancellation is rethrown so that it propagates; every other failure is returned
            // instead of thrown.
            if (t is CancellationException)
                throw t

            logException(6, t)
            t
        }
    }
    /**
     * A view holder that can accept dropped items.
     */
    interface DropTarget {
        val parent: Any?
            get() = null

        /**
         * Whether a drop is accepted when [parent] is null.
         */
        val allowNullParent: Boolean
            get() = true

        val dropAtView: View?
            get() = null

        val highlightScale: Float
            get() = 1.2f

        /**
         * Checks whether the drag event hits this target. The dragged item must differ from [parent], and if
         * [dropAtView] is set the event must lie within the bounds of [dropView].
         *
         * @param recyclerView The recycler view this [DropTarget] is placed on.
         * @param itemView The item corresponding to this [DropTarget] on that recycler view.
         * @param dropView The view on the item that receives the drop.
         */
        fun isHit(event: DragEvent, recyclerView: RecyclerView, itemView: View, dropView: View = dropAtView ?: itemView): Boolean {
            fun withAllowNullParent() = parent != null || allowNullParent
            // The dragged item must exist and must not be the target's own parent, so an item is
            // never dropped onto itself. A null parent is accepted only when allowNullParent is
            // true.
            fun withItemLocalState() = event.localState.let { it != null && it != parent && withAllowNullParent() }

            if (withItemLocalState()) {
                if (dropAtView != null) {
                    // Offsets accumulate from dropView upwards, including the given recyclerView's
                    // own left and top. For example, dropView at (10, 5) in an item at (0, 300) in
                    // a recycler at (0, 50) gives the box starting at (10, 355).
                    var v: Any? = dropView
                    var p = dropView.parent
                    var offsetX = 0
                    var offsetY = 0
                    // Sum the offsets up to the first enclosing RecyclerView other than the given one
                    while (v != null && (v == recyclerView || v !is RecyclerView)) {
                        offsetX += (v as View).left
                        offsetY += v.top

                        v = p
                        p = v?.parent
                    }

                    val x2 = offsetX + dropView.width
                    val y2 = offsetY + dropView.height

                    // The bounds are inclusive on all four edges.
                    return offsetX <= event.x && event.x <= x2 && offsetY <= event.y && event.y <= y2
                } else
                    return true
            }

            return false
        }
    }

    /**
     * Deselects the [lastDropView], animates it back to its normal scale and clears it.
     *
     * @return The given [enterDrag]
     */
    private fun deselectLastDropView(enterDrag: Boolean = false): Boolean {
        lastDropView?.isSelected = false

        lastDropView?.run {
            ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f)
            ).apply {
                duration = 200
            }.start()
        }
        lastDropView = null

        return enterDrag
    }

    /**
     * For each direct child view of the recycler view calls the given [action] iff the view is not equal to
     * [v] and it is bound to an instance of [DropTarget].
     *
     * @param v The view to skip.
     * @param startDrag If false, [lastDropView] is cleared.
     * @return [startDrag]
     */
    private fun forEachDropView(
        v: View?,
        startDrag: Boolean = false,
        action: (dropView: View, provider: DropTarget) -> Unit
    ): Boolean {
        recyclerView?.apply {
            for (i in 0 until childCount) {
                val child = getChildAt(i)

                if (child != v) {
                    val vh = getChildViewHolder(child)

                    if (vh is DropTarget) {
                        action(vh.dropAtView ?: child, vh)
                    }
                }
            }
        }

        if (!startDrag)
            lastDropView = null

        return startDrag
    }

    /**
     * Finds the child of the recycler view under the drag location, unless it is [v].
     */
    private fun getItemView(v: View?, event: DragEvent): View? {
        // A hit on the view that received the event counts as no item.
        fun isNotDraggedView(view: View?) = if (view != v) view else null

        recyclerView?.apply {
            var rootView: View? = null

            // This walk requires the fragment's recycler to be nested inside another RecyclerView.
            // Without one, ancestor reaches null and the assertion throws.
            if (this@FolderDragListener is Fragment) { // Offset by the ancestor that is a child of the enclosing RecyclerView
                var child: ViewParent = this
                var ancestor = parent
                while (ancestor !is RecyclerView) {
                    child = ancestor!!
                    ancestor = child.parent
                }
                rootView = child as View
            }

            // Drag coordinates are shifted into the recycler's frame by subtracting the offset of
            // the enclosing item.
            val r = findChildViewUnder(event.x - (rootView?.left ?: 0),
                event.y - (rootView?.top ?: 0))

            return isNotDraggedView(r)
        }

        return null
    }
}
