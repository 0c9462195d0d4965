/*
 * Reads a video's pixel width and height with MediaMetadataRetriever, falling back to 1920 by 1080
 * when a value is missing or reading throws.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.media.MediaMetadataRetriever
import com.dorderio.core.util.logException

fun getVideoResolution(videoPath: String): Pair<Int, Int> {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(videoPath)
        // Each dimension falls back on its own, so a file reporting only width 720 yields 720 to
        // 1080.
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 1920
        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 1080
        retriever.release()
        width to height
    } catch (e: Exception) {
        logException(6, e)
        1920 to 1080 // Fallback resolution
    } finally {
        retriever.release()
    }
}
