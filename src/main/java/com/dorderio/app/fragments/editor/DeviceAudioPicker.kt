/*
 * Lists the device's audio files from MediaStore, newest modified first, one per row, and plays
 * the row in the playing view type with a MediaPlayer. loadMedia turns each cursor row into an
 * asset Media, and getItemLayout and createViewHolder together pick the plain or playing layout
 * and holder for view type 0 or PLAYING_MEDIA_VIEW_TYPE. The playing holder owns its player: each
 * bind releases the previous one before preparing the new file.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.media.MediaPlayer
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.StoragePermissions
import com.dorderio.core.util.bind
import com.dorderio.logos.R

/**
 * The device's audio files, one a row, newest first: play plays one at a time, a tap picks it.
 */
class DeviceAudioPicker : DevicePlayableMediaPicker() {
    override val screen = Screen.DEVICE_AUDIO_PICKER
    override val emptyMessageRes = R.string.you_dont_seem_to_have_any_audio_files_on_your_device
    override val limitedAccessTitleRes = R.string.s_needs_access_to_your_audio_files_for_you_to_use_them
    override val spanCount: Int get() = 1

    override fun getPermission() = StoragePermissions.Read.AUDIO

    @Suppress("DEPRECATION")
    override fun Activity.loadMedia(): List<Media>? {
        // The cursor is read by index below, so these columns must stay in this order: 0 id, 1
        // path, 2 title, 3 modified date.
        val columns = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATE_MODIFIED)
        return contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null, "${MediaStore.Audio.Media.DATE_MODIFIED} DESC")?.use {
            // The sequence yields the cursor itself while moveToNext succeeds; toList reads every
            // row before use closes the cursor.
            generateSequence { if (it.moveToNext()) it else null }.map { row ->
                Media(Media.typeAsset).apply {
                    assetId = row.getLong(0).toString()
                    fileUrl = row.getString(1)
                    mediaId = fileUrl
                    assetName = row.getString(2)
                    // MediaStore keeps DATE_MODIFIED in seconds, so 1700000000 becomes
                    // 1700000000000 milliseconds.
                    epochDate = row.getLong(3) * 1000
                }
            }.toList()
        }
    }

    override fun shouldStopOnDetach(view: View, detaching: Boolean) = true

    /**
     * Any other view type, such as a header row, falls back to the base picker's layout.
     */
    override fun getItemLayout(viewType: Int) = when (viewType) {
        0 -> R.layout.item_audio
        PLAYING_MEDIA_VIEW_TYPE -> R.layout.item_audio_playing
        else -> super.getItemLayout(viewType)
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Media> = when (viewType) {
        0 -> AudioViewHolder(v)
        PLAYING_MEDIA_VIEW_TYPE -> PlayingAudioViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    inner class AudioViewHolder(v: View) : PlayableMediaViewHolder(v) {
        private val tvName: TextView by bind(R.id.tvName)

        override fun bind(position: Int, item: Media) {
            tvName.text = item.assetName
        }
    }

    /**
     * The playing row: the file plays from its start; stop (bPlay) or an error ends it.
     */
    inner class PlayingAudioViewHolder(v: View) : PlayingMediaViewHolder(v) {
        private val tvName: TextView by bind(R.id.tvName)
        private var player: MediaPlayer? = null

        init {
            // In the playing row, bPlay stops playback through the picker rather than starting it.
            onClick(v.findViewById(R.id.bPlay)) { this@DeviceAudioPicker.stopPlayback() }
        }

        override fun bind(position: Int, item: Media) {
            tvName.text = item.assetName
            progressBar.visibility = View.VISIBLE
            // The holder's own stopPlayback, so a rebound row releases its earlier player before
            // making a new one.
            stopPlayback()
            player = MediaPlayer().apply {
                setOnPreparedListener {
                    progressBar.visibility = View.GONE
                    it.start()
                }
                setOnErrorListener { _, _, _ ->
                    bindPlaybackError(position, item)
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // report a completion.
                    true
                }
                try {
                    setDataSource(item.fileUrl)
                    // Preparation runs in the background; playback starts, and the progress hides,
                    // only in the prepared listener.
                    prepareAsync()
                } catch (e: Exception) {
                    // Told once the row is laid out, as the list cannot change while it binds.
                    itemView.post { bindPlaybackError(position, item) }
                }
            }
        }

        override fun stopPlayback() {
            player?.release()
            // Nulling the field makes a second stop do nothing.
            player = null
        }
    }
}
