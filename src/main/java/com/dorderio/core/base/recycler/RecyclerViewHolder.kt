/*
 * Binds a list row's view to a Recycler that it holds only weakly, and turns RecyclerView adapter
 * positions into item positions before handing clicks, long clicks and layout callbacks to that
 * Recycler. Header rows map to negative item positions and footer rows map to positions past the
 * items. A click goes from the item view through dispatchItemClick to validItemPosition, which
 * checks the adapter range, the view type and the header and footer bounds before any callback
 * runs. The nestedRecycler slot is read only by performOnHolder. The loadImage and
 * loadVideoThumbnail overloads fill in this holder as caller, or null as progress, and then
 * delegate to the Recycler, doing nothing once it is gone.
 */
package com.dorderio.core.base.recycler

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.whenItemLaidOut
import com.dorderio.core.util.whenLaidOut
import com.squareup.picasso.RequestCreator
import java.io.File
import java.lang.ref.WeakReference

/**
 * Base [RecyclerView.ViewHolder] bound to a [Recycler], which is only held weakly.
 *
 * If [holdsItem] is `true`, clicks and long clicks on the item view are forwarded to the [Recycler] with the
 * item position, and only positions of actual items count as valid. Otherwise header and footer positions are
 * valid as well.
 */
abstract class RecyclerViewHolder<T>(
    recycler: Recycler<T>?,
    v: View,
    private val holdsItem: Boolean = true
) : RecyclerView.ViewHolder(v), View.OnClickListener, View.OnLongClickListener {

    /**
     * Stays null until setNestedRecycler is called and goes back to null after
     * clearNestedRecycler; only performOnHolder reads it.
     */
    private var nestedRecycler: NestedRecycler<*>? = null

    /**
     * The reference is weak, so the holder never keeps the Recycler reachable by itself, and every
     * read through recycler may return null.
     */
    private var recyclerReference: WeakReference<Recycler<T>?> = WeakReference(recycler)

    open fun onItemBound(position: Int, item: T) { }

    abstract fun bind(position: Int, item: T)


    open fun onRecycled() { }

    open fun attach() { }

    open fun detach() { }

    /**
     * Overriding this changes three things: whether init installs the click listeners, whether
     * validItemPosition also accepts header and footer positions, and which position onLaidOut
     * compares.
     */
    open fun isClickable() = holdsItem

    open fun onPositionChanged(position: Int) { }

    var recycler: Recycler<T>?
        get() = recyclerReference.get()
        set(value) {
            // Replaces the whole weak reference, so the holder keeps no reference of any kind to
            // the previous Recycler.
            recyclerReference = WeakReference(value)
        }

    override fun onClick(v: View) {
        dispatchItemClick(v, false)
    }

    override fun onLongClick(v: View): Boolean {
        dispatchItemClick(v, true)
        // Returning true consumes the long press, so Android does not also send a plain click for
        // the same touch.
        return true
    }

    /**
     * Does nothing when validItemPosition is null, for example while the row has no adapter
     * position. The !! calls rely on validItemPosition returning non-null only after it has seen a
     * non-null recycler.
     */
    private fun dispatchItemClick(v: View, longClick: Boolean) {
        val p = validItemPosition

        if (p != null)
            if (longClick)
                recycler!!.onItemLongClick(v, p)
            else
                recycler!!.onItemClick(v, p)
    }

    /**
     * The position is looked up at tap time, not captured at bind time, so a row shifted by later
     * inserts reports its current position; taps while the position is invalid are dropped.
     */
    protected fun View.setOnClickWithPosition(onClick: (position: Int) -> Unit) {
        setOnClickListener l@{
            val pos = validItemPosition ?: return@l
            onClick(pos)
        }
    }

    /**
     * Runs onClick with the item's position on a tap of the view, while the holder has a valid position.
     */
    fun onClick(view: View?, onClick: (position: Int) -> Unit) {
        view?.setOnClickWithPosition(onClick)
    }

    fun <V : View> V.onLayoutChanged(onLayout: V.() -> Unit) {
        // If the Recycler has been collected, the layout callback is never registered and onLayout
        // never runs.
        val recycler = recycler ?: return

        whenItemLaidOut(itemView, recycler.getFragment(), onLayout)
    }

    /** Runs [onLayout] once the list is laid out, as long as this holder still shows [position]. */
    fun onLaidOut(position: Int = if (isClickable()) itemPosition else adapterPosition, onLayout: () -> Unit) {
        val recycler = recycler ?: return

        // No layout callback is registered on a destroyed Recycler.
        if (!recycler.isDestroyed)
            recycler.recyclerView.whenLaidOut(recycler.getFragment()) {
                // The position is recomputed with the same clickable-dependent rule as the default
                // argument. If the holder was bound at position 3 but shows position 7 by the time
                // layout finishes, the two differ and onLayout is skipped.
                val actualPosition = if (this@RecyclerViewHolder.isClickable()) itemPosition else adapterPosition

                if (position == actualPosition)
                    onLayout()
            }
    }

    /**
     * This runs inside the base constructor, so an override of isClickable is called before the
     * subclass's own properties are initialized.
     */
    init {
        if (isClickable()) {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)
        }
    }

    /**
     * Returns adapterPosition unchanged when it is -1 or when there is no Recycler; otherwise it
     * returns toItemPosition of it. Unlike validItemPosition, it does no range or view-type check.
     */
    val itemPosition: Int
        get() {
            var p = adapterPosition
            if (p > -1 && recycler != null)
                p = recycler!!.toItemPosition(p)
            return p
        }

    val validItemPosition: Int?
        get() {
            val adapterPosition = adapterPosition

            // For example, with itemCount 10, adapter positions 0 to 9 pass, while -1 (no
            // position) and anything at 10 or above return null.
            if (recycler?.adapter != null && -1 < adapterPosition && adapterPosition < recycler!!.adapter!!.itemCount) {
                val itemPosition = recycler!!.toItemPosition(adapterPosition)
                val vh = recycler!!.recyclerView.getChildViewHolder(itemView)

                // A view type of -4 or lower is rejected, and a missing view holder counts as type
                // 0. Example with 2 headers, 5 items and 1 footer: a clickable holder accepts item
                // positions 0 to 4, while a non-clickable one accepts -2 to 5.
                if ((vh?.itemViewType ?: 0) > -4
                    && itemPosition >= (if (isClickable()) 0 else recycler!!.headerCount * -1)
                    && itemPosition < recycler!!.items.size + (if (isClickable()) 0 else recycler!!.footerCount)
                )
                    return itemPosition
            }

            return null
        }

    fun setNestedRecycler(nestedRecycler: NestedRecycler<*>) {
        this.nestedRecycler = nestedRecycler
    }

    fun clearNestedRecycler() {
        nestedRecycler = null
    }

    /**
     * The action runs with the nested recycler as receiver only while one is set; otherwise the
     * call does nothing.
     */
    fun performOnHolder(action: NestedRecycler<*>.() -> Unit) {
        nestedRecycler?.let(action)
    }

    /**
     * The caller is typed C so that callback receives the concrete holder subclass. When the
     * Recycler is gone, nothing loads and callback is never invoked.
     */
    fun <C : RecyclerViewHolder<T>> loadImage(
        uri: String?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadUriImage(uri, target, progress, tag, caller, request, callback)
    }

    /**
     * Passes this as caller, so callback's receiver is typed as RecyclerViewHolder<T>.
     */
    fun loadImage(
        uri: String?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (RecyclerViewHolder<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(uri, target, progress, tag, this, request, callback)
    }

    fun <C : RecyclerViewHolder<T>> loadImage(
        uri: String?,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        request: Recycler<T>.(RequestCreator) -> Unit,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        // This overload takes a non-null request and no progress view, so null is passed for
        // progress.
        recycler?.loadUriImage(uri, target, null, tag, caller, request, callback)
    }

    fun loadImage(
        uri: String?,
        target: ImageView,
        tag: Any? = null,
        request: Recycler<T>.(RequestCreator) -> Unit,
        callback: (RecyclerViewHolder<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(uri, target, tag, this, request, callback)
    }

    /**
     * Mirrors the URI overloads but delegates to loadResourceImage with the resource id.
     */
    fun <C : RecyclerViewHolder<T>> loadImage(
        resourceId: Int,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadResourceImage(resourceId, target, progress, tag, caller, request, callback)
    }

    fun loadImage(
        resourceId: Int,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (RecyclerViewHolder<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(resourceId, target, progress, tag, this, request, callback)
    }

    /**
     * Same as the resource overload above, but request is required and progress is always null.
     */
    fun <C : RecyclerViewHolder<T>> loadImage(
        resourceId: Int,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        request: Recycler<T>.(RequestCreator) -> Unit,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadResourceImage(resourceId, target, null, tag, caller, request, callback)
    }

    fun loadImage(
        resourceId: Int,
        target: ImageView,
        tag: Any? = null,
        request: Recycler<T>.(RequestCreator) -> Unit,
        callback: (RecyclerViewHolder<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(resourceId, target, tag, this, request, callback)
    }

    /**
     * The file may be null; it is passed unchanged to loadFileImage.
     */
    fun <C : RecyclerViewHolder<T>> loadImage(
        file: File?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadFileImage(file, target, progress, tag, caller, request, callback)
    }

    fun loadImage(
        file: File?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (RecyclerViewHolder<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(file, target, progress, tag, this, request, callback)
    }

    /**
     * Same as the file overload above, but request is required and progress is always null.
     */
    fun <C : RecyclerViewHolder<T>> loadImage(
        file: File?,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        request: Recycler<T>.(RequestCreator) -> Unit,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadFileImage(file, target, null, tag, caller, request, callback)
    }

    fun loadImage(
        file: File?,
        target: ImageView,
        tag: Any? = null,
        request: Recycler<T>.(RequestCreator) -> Unit,
        callback: (RecyclerViewHolder<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(file, target, tag, this, request, callback)
    }

    /**
     * Passes null as progress; time, which defaults to 0L, is forwarded unchanged to
     * loadVideoFrame.
     */
    fun <C : RecyclerViewHolder<T>> loadVideoThumbnail(
        path: String,
        target: ImageView,
        time: Long = 0L,
        tag: Any? = null,
        caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadVideoFrame(path, target, null, time, tag, caller, request, callback)
    }

    fun loadVideoThumbnail(
        path: String,
        target: ImageView,
        time: Long = 0L,
        tag: Any? = null,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (RecyclerViewHolder<T>.(Boolean) -> Unit)? = null
    ) {
        loadVideoThumbnail(path, target, time, tag, this, request, callback)
    }

    /**
     * Same as the thumbnail overload above, except that it forwards a progress view to
     * loadVideoFrame.
     */
    fun <C : RecyclerViewHolder<T>> loadVideoThumbnail(
        path: String,
        target: ImageView,
        progress: View? = null,
        time: Long = 0L,
        tag: Any? = null,
        caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        recycler?.loadVideoFrame(path, target, progress, time, tag, caller, request, callback)
    }

    /**
     * Passes this as caller, so callback's receiver is typed as RecyclerViewHolder<T>.
     */
    fun loadVideoThumbnail(
        path: String,
        target: ImageView,
        progress: View? = null,
        time: Long = 0L,
        tag: Any? = null,
        request: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (RecyclerViewHolder<T>.(Boolean) -> Unit)? = null
    ) {
        loadVideoThumbnail(path, target, progress, time, tag, this, request, callback)
    }
}
