/*
 * Lets one media item at a time play inline inside a device media picker list. Tapping a row's
 * play button records that item as playing and rebinds its row, which then reports the playing
 * view type so a playing holder is bound; stopping clears the record and rebinds the row again.
 * Playback stops when the screen pauses or is hidden, and when a playing row detaches if the
 * subclass asks for that. Items that failed to play are kept in a set that callers can query.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Media
import com.dorderio.core.base.color
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.isViewAlive
import com.dorderio.core.util.updateVisibility
import com.dorderio.logos.R
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode

abstract class DevicePlayableMediaPicker : DeviceMediaPicker() {
    companion object {
        const val PLAYING_MEDIA_VIEW_TYPE = 1
    }

    private var playingItem: Media? = null

    /**
     * A set view over a ConcurrentHashMap, so errors can be added and checked from different
     * threads without outside locking; adding the same item twice has no effect.
     */
    private val playbackErrors: MutableSet<Media> = Collections.newSetFromMap(ConcurrentHashMap<Media, Boolean>())

    fun hadPlaybackError(media: Media) = playbackErrors.contains(media)

    fun updatePlaybackState() {
        // Stops the media in the playing row only if that row is bound on screen, but keeps
        // playingItem, so the row keeps the playing view type.
        playingItem?.let { item ->
            if (item in items && isViewAlive()) {
                (recyclerView.findViewHolderForAdapterPosition(adapterPositionOf(items.indexOf(item))) as? PlayingMediaViewHolder)
                    ?.stopPlayback()
            }
        }
    }

    /**
     * For example, images and videos together give 3 columns, no grid and no videos give 1, and
     * every other mix gives 2.
     */
    override val spanCount: Int
        get() = if (showImages && showVideos) 3 else if (!showGrid && !showVideos) 1 else 2

    protected open fun startPlayback(i: Int, item: Media) {
        playingItem = item
        notifyItemChanged(i)
    }

    fun stopPlayback(showError: Boolean = false) {
        playingItem?.let { item ->
            if (item in items) {
                if (showError) {
                    showSnackbar(R.string.unable_open_file, color = color(R.color.error), action = android.R.string.ok)
                    playbackErrors += item
                }
                (recyclerView.findViewHolderForAdapterPosition(adapterPositionOf(items.indexOf(item))) as? PlayingMediaViewHolder)
                    ?.let { holder ->
                        if (shouldStopOnDetach(holder.itemView))
                            holder.stopPlayback()
                    }
                // Cleared before updateItem so that the rebind in getItemViewType already returns
                // the normal view type.
                playingItem = null
                updateItem(item)
            }
        }
    }

    // Returns true when the playing holder shown in [view] has to be stopped as well.
    protected abstract fun shouldStopOnDetach(view: View, detaching: Boolean = false): Boolean

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(v: View) {}

            override fun onChildViewDetachedFromWindow(v: View) {
                if (shouldStopOnDetach(v, true) && isViewAlive()) {
                    (recyclerView.findContainingViewHolder(v) as? PlayingMediaViewHolder)?.let { holder ->
                        holder.stopPlayback()

                        // The position is null when the holder is no longer bound to an item, and
                        // the check below resets state only if this row held the playing item.
                        val position = holder.validItemPosition
                        val item = position?.let { items[it] }

                        if (position != null && item != null && item == playingItem) {
                            playingItem = null
                            notifyItemChanged(position)
                        }
                    }
                }
            }
        })
    }

    /**
     * getOrNull gives null for positions with no item, and null never equals the non-null
     * playingItem.
     */
    override fun getItemViewType(i: Int) = if (playingItem != null && items.getOrNull(toItemPosition(i)) == playingItem) PLAYING_MEDIA_VIEW_TYPE else super.getItemViewType(i)

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)
        if (!isVisibleToUser)
            stopPlayback()
    }

    override fun onPause() {
        stopPlayback()
        super.onPause()
    }

    inner abstract class PlayableMediaViewHolder(v: View) : RecyclerScreenFragment<Media>.ViewHolder(v) {
        init {
            onClick(v.findViewById<View>(R.id.bPlay)) {
                // Stops the current item first so at most one row is playing.
                if (playingItem != null)
                    stopPlayback()
                this@DevicePlayableMediaPicker.startPlayback(it, this@DevicePlayableMediaPicker.items[it])
            }
        }
    }

    inner abstract class PlayingMediaViewHolder(v: View) : RecyclerScreenFragment<Media>.ViewHolder(v) {
        protected val progressBar: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.progressBar) }

        protected fun isStillPlaying(media: Media) = media == playingItem

        fun bindPlaybackError(position: Int, media: Media) {
            // Ignores a late error for a holder now bound to another position, or for media that
            // was already stopped.
            if (position == itemPosition && isStillPlaying(media)) {
                progressBar.updateVisibility(View.GONE)
                showSnackbar(R.string.unable_open_file, color = color(R.color.error), action = android.R.string.ok)
                playbackErrors += media

                if (shouldStopOnDetach(itemView))
                    // This calls the holder's own stopPlayback, not the fragment's, so the
                    // fragment state is cleared by hand below.
                    stopPlayback()

                playingItem = null
                this@DevicePlayableMediaPicker.notifyItemChanged(position)
            }
        }

        abstract fun stopPlayback()
    }
}
