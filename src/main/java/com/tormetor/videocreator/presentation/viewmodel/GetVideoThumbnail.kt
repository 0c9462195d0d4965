/*
 * Returns a preview frame for a video, or null when the path is unreadable, extraction throws or
 * no frame comes back; the retriever is released in every case.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.dorderio.core.util.logException
import com.tormetor.videocreator.util.isFileReadable

fun getVideoThumbnail(videoPath: String): Bitmap? {
    val retriever = MediaMetadataRetriever()
    try {
        if (!videoPath.isFileReadable()) return null
        retriever.setDataSource(videoPath)
        // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start.
        return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (e: Exception) {
        logException(6, e)
        return null
    } finally {
        retriever.release()
    }
}
