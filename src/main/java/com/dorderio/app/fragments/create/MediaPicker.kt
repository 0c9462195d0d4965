package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.activity.ContainerActivity
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.argAddType
import com.dorderio.core.util.bind
import com.dorderio.logos.R

/**
 * A screen that lists media to pick from, as tiles: the rows of extraItemCount (view type -2 unless
 * the subclass says otherwise) come above the media. A tap picks the media: it is sent with
 * cmdMediaSelected, with its flow and brand kit context, and the host closes unless it is the editor.
 */
abstract class MediaPicker : RecyclerScreenFragment<Media>() {
    /**
     * What the picked media is for, from "argMediaPickingFlow".
     */
    val mediaPickingFlow: MediaPickingFlow
        get() = arguments?.getString("argMediaPickingFlow")?.let { MediaPickingFlow.valueOf(it) } ?: MediaPickingFlow.EDITOR_IMAGE

    val brandKitContext: BrandKitContext?
        get() = arguments?.getInt("argBrandKitContext", -1)?.takeIf { it >= 0 }?.let { BrandKitContext.entries[it] }

    /**
     * The picker is a page of the element picker, which adds own elements.
     */
    val useElementPicker: Boolean get() = arguments?.getBoolean("argAddOwnElements") == true

    /**
     * The rows that show what is selected, above the media; none by default.
     */
    /**
     * What the list shows, by flow: images, videos, and whether as a grid.
     */
    val showImages: Boolean get() = !mediaPickingFlow.isVideo && !mediaPickingFlow.isAudio
    val showVideos: Boolean get() = mediaPickingFlow.isVideo
    val showGrid: Boolean get() = !mediaPickingFlow.isAudio

    open val selectionLimit: Int get() = 0

    open val extraItemCount: Int get() = selectionLimit

    override val headerCount: Int get() = extraItemCount

    open val layoutResId: Int get() = R.layout.fragment_media_picker

    override val layoutId: Int get() = layoutResId

    override val spanCount: Int get() = 3

    /**
     * The text shown when there is no media; 0 for none.
     */
    open val emptyMessage: Int get() = R.string.no_results

    var isVisibleToUser = false
        private set

    private var fetched = false

    val isEmpty: Boolean get() = items.isEmpty()

    open fun allowsMultiSelect() = false

    open fun isLoadMoreEnabled() = false

    open fun canShowHeader() = false

    open fun isEmptyStateVisible() = fetched && items.isEmpty() && emptyMessage != 0

    /**
     * The media of the screen, before any filter.
     */
    open fun getMediaList(): List<Media> = emptyList()

    open fun filterParts(): List<Media> = getMediaList()

    override fun loadItems(): List<Media> = filterParts()

    open fun loadFirstPage() = fetchItems()

    /**
     * Fetches the media; the base has them at hand.
     */
    open fun fetchItems(refresh: Boolean = false) {
        setItems()
        onRefreshFinished()
    }

    override fun refreshFromNetwork() = loadFirstPage()

    fun refreshIfNeeded() {
        if (!fetched) fetchItems()
    }

    fun setItems() {
        fetched = true
        refresh()
        updateEmptyState()
    }

    fun onRefreshFinished() {
        hideProgress()
        updateEmptyState()
    }

    override fun showProgress(message: Int) {
        progressMain?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressMain?.visibility = View.GONE
    }

    private fun updateEmptyState() {
        val empty = view?.findViewById<TextView>(R.id.tvEmpty) ?: return
        empty.visibility = if (isEmptyStateVisible()) View.VISIBLE else View.GONE
        if (emptyMessage != 0) empty.setText(emptyMessage)
    }

    fun adapterPositionOf(itemPosition: Int) = itemPosition + headerCount

    fun notifyItemChanged(itemPosition: Int) = adapter?.notifyItemChanged(adapterPositionOf(itemPosition))

    fun updateItem(item: Media) {
        items.indexOf(item).takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    override fun getItemLayoutId(viewType: Int): Int = getItemLayout(viewType)

    open fun getItemLayout(viewType: Int): Int = R.layout.item_media

    override fun getItemViewType(position: Int): Int = if (position < extraItemCount) -2 else 0

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Media> = MediaViewHolder(v)

    override fun onItemClick(v: View, position: Int) = pickMedia(items[position], v, position)

    /**
     * Sends the media as picked; a host other than the editor closes first, and the event follows 500 ms later.
     */
    open fun pickMedia(media: Media, v: View, position: Int) {
        media.selected = true
        val inEditor = activity is EditorActivity && activity !is ContainerActivity
        if (!inEditor) activity?.finish()
        Event("cmdMediaSelected", argAddType(), data = brandKitContext, media = media, flow = mediaPickingFlow, flag = useElementPicker)
            .send(if (inEditor) 0L else 500L)
    }

    override fun onVisibleToUserChanged(visibleToUser: Boolean) {
        isVisibleToUser = visibleToUser
        onVisibilityChanged(visibleToUser)
    }

    open fun onVisibilityChanged(isVisibleToUser: Boolean) {}

    open fun onEventMainThread(event: Event) {}

    override fun onCreateView(savedInstanceState: Bundle?) {
        recyclerView.layoutManager = GridLayoutManager(context, spanCount).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (position < extraItemCount) spanCount else 1
            }
        }
        recyclerView.adapter = Adapter()
        loadFirstPage()
    }

    /**
     * The rows of extraItemCount, then one per media; view types are asked by adapter position.
     */
    private inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder<Media>>() {
        override fun getItemCount() = extraItemCount + items.size

        override fun getItemViewType(position: Int) = this@MediaPicker.getItemViewType(position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder<Media> =
            createViewHolder(inflater().inflate(getItemLayoutId(viewType), parent, false), viewType)

        override fun onBindViewHolder(holder: RecyclerViewHolder<Media>, position: Int) {
            val item = items.getOrNull(position - extraItemCount)
            if (item == null) holder.onPositionChanged(position) else holder.bind(position - extraItemCount, item)
        }
    }

    /**
     * A row of the picker; the rows above the media bind by position alone.
     */
    abstract inner class ViewHolder(v: View) : RecyclerScreenFragment<Media>.ViewHolder(v) {
        open fun bind(position: Int) {}

        override fun bind(position: Int, item: Media) = bind(position)

        override fun onPositionChanged(position: Int) = bind(position)
    }

    /**
     * A media tile: its thumbnail, marked when selected.
     */
    inner class MediaViewHolder(v: View) : RecyclerScreenFragment<Media>.ViewHolder(v) {
        private val ivImage: ImageView by bind(R.id.ivImage)

        override fun bind(position: Int, item: Media) {
            itemView.isSelected = item.selected
            loadImage(item.thumbUrl ?: item.fileUrl ?: item.url, ivImage, request = { it.fit().centerCrop() })
        }
    }
}
