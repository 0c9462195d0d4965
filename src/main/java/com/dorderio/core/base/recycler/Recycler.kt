package com.dorderio.core.base.recycler

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.core.base.appContext
import com.dorderio.core.util.isAlive
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.RequestHandler
import java.io.File

/**
 * A list of items in a RecyclerView, kept by a fragment or a row of another list: it makes the rows'
 * holders, takes their clicks and loads their images.
 */
interface Recycler<T> {
    val recyclerView: RecyclerView

    val adapter: RecyclerView.Adapter<*>? get() = recyclerView.adapter

    val items: List<T>

    /**
     * Rows before and after the items; the lists here have none.
     */
    val headerCount: Int get() = 0
    val footerCount: Int get() = 0

    /**
     * True once the fragment that shows the list is gone, so that late callbacks do nothing.
     */
    val isDestroyed: Boolean get() = getFragment()?.let { !it.isAlive || it.view == null } ?: false

    fun getFragment(): Fragment?

    fun toItemPosition(adapterPosition: Int): Int = adapterPosition - headerCount

    fun onItemClick(v: View, position: Int) {}

    fun onItemLongClick(v: View, position: Int) {}

    @LayoutRes
    fun getItemLayoutId(viewType: Int): Int

    fun getItemViewType(position: Int): Int = 0

    /**
     * Whether the item's row shows as selected.
     */
    fun isItemSelected(position: Int): Boolean = false

    /**
     * Whether a HeaderDecoration puts a header with getHeaderText above the item.
     */
    fun hasHeader(position: Int): Boolean = false

    fun getHeaderText(position: Int): String = ""

    fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T>

    /**
     * Lets a row that is no item, such as a header, take the list's whole width in a staggered grid.
     */
    fun setupItemView(v: View, fullSpan: Boolean) {
        (v.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = fullSpan
    }

    /**
     * Shows that the list is loading, with a message where the list shows one; hideProgress ends it.
     */
    fun showProgress(@StringRes message: Int = 0) {}

    fun hideProgress() {}

    fun inflater(): LayoutInflater = LayoutInflater.from(recyclerView.context)

    fun <C : RecyclerViewHolder<T>> loadUriImage(
        uri: String?, target: ImageView, progress: View?, tag: Any?, caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)?, callback: (C.(Boolean) -> Unit)?
    ) = load(picasso.load(uri), target, progress, tag, caller, request, callback)

    fun <C : RecyclerViewHolder<T>> loadResourceImage(
        resourceId: Int, target: ImageView, progress: View?, tag: Any?, caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)?, callback: (C.(Boolean) -> Unit)?
    ) = load(picasso.load(resourceId), target, progress, tag, caller, request, callback)

    fun <C : RecyclerViewHolder<T>> loadFileImage(
        file: File?, target: ImageView, progress: View?, tag: Any?, caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)?, callback: (C.(Boolean) -> Unit)?
    ) = load(picasso.load(file?.let(Uri::fromFile)), target, progress, tag, caller, request, callback)

    /**
     * The video's frame at the time, in milliseconds.
     */
    fun <C : RecyclerViewHolder<T>> loadVideoFrame(
        path: String, target: ImageView, progress: View?, time: Long, tag: Any?, caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)?, callback: (C.(Boolean) -> Unit)?
    ) = load(picasso.load(VideoFrameHandler.uri(path, time)), target, progress, tag, caller, request, callback)

    /**
     * Shows the progress view until the image is in; the callback is dropped once the list is destroyed.
     */
    private fun <C : RecyclerViewHolder<T>> load(
        creator: RequestCreator, target: ImageView, progress: View?, tag: Any?, caller: C,
        request: (Recycler<T>.(RequestCreator) -> Unit)?, callback: (C.(Boolean) -> Unit)?
    ) {
        if (tag != null) creator.tag(tag)
        request?.invoke(this, creator)
        progress?.visibility = View.VISIBLE
        creator.into(target, object : Callback {
            override fun onSuccess() = done(true)
            override fun onError(e: Exception) = done(false)

            fun done(ok: Boolean) {
                progress?.visibility = View.GONE
                if (!isDestroyed) callback?.invoke(caller, ok)
            }
        })
    }
}

private val picasso: Picasso by lazy { Picasso.Builder(appContext).addRequestHandler(VideoFrameHandler).build() }

/**
 * Decodes video frames for Picasso from uris of the form video-frame:///path?time=ms.
 */
private object VideoFrameHandler : RequestHandler() {
    fun uri(path: String, time: Long): Uri = Uri.Builder().scheme("video-frame").path(path).appendQueryParameter("time", time.toString()).build()

    override fun canHandleRequest(data: Request) = data.uri?.scheme == "video-frame"

    override fun load(request: Request, networkPolicy: Int): Result? {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(request.uri.path)
            val time = request.uri.getQueryParameter("time")?.toLongOrNull() ?: 0L
            val frame: Bitmap = retriever.getFrameAtTime(time * 1000) ?: return null
            return Result(frame, Picasso.LoadedFrom.DISK)
        } finally {
            retriever.release()
        }
    }
}

/**
 * The adapter of a Recycler: one row per item, with the layout and holder the Recycler gives for its view type,
 * after headerCount rows of view type -2 and before footerCount rows of view type -1.
 */
class RecyclerAdapter<T>(private val recycler: Recycler<T>) : RecyclerView.Adapter<RecyclerViewHolder<T>>() {
    override fun getItemCount() = recycler.headerCount + recycler.items.size + recycler.footerCount

    override fun getItemViewType(position: Int) = recycler.toItemPosition(position).let {
        if (it < 0) -2 else if (it >= recycler.items.size) -1 else recycler.getItemViewType(it)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder<T> =
        recycler.createViewHolder(recycler.inflater().inflate(recycler.getItemLayoutId(viewType), parent, false), viewType)

    override fun onBindViewHolder(holder: RecyclerViewHolder<T>, position: Int) {
        val itemPosition = recycler.toItemPosition(position)
        if (itemPosition < 0 || itemPosition >= recycler.items.size) {
            holder.onPositionChanged(position)
            return
        }
        val item = recycler.items[itemPosition]
        holder.itemView.isSelected = recycler.isItemSelected(itemPosition)
        holder.bind(itemPosition, item)
        holder.onItemBound(itemPosition, item)
    }

    override fun onViewAttachedToWindow(holder: RecyclerViewHolder<T>) = holder.attach()

    override fun onViewDetachedFromWindow(holder: RecyclerViewHolder<T>) = holder.detach()

    override fun onViewRecycled(holder: RecyclerViewHolder<T>) = holder.onRecycled()
}
