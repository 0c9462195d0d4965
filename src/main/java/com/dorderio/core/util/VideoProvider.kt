package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * Where the app keeps videos.
 */
object VideoProvider {
    /**
     * The app's movies folder, in its own external files, else in its internal files.
     */
    fun getOutputDirectory(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, Environment.DIRECTORY_MOVIES)

    /**
     * What a video (or audio) file says of itself: its size as shown, rotation in degrees and when it
     * was made (ms since the epoch, else when the file was written); 0 where it does not say.
     */
    class Metadata(val path: String, val width: Int, val height: Int, val orientation: Int, val epochDate: Long)

    /**
     * A picked video (or audio) file in the app's files, with a still of its first frame (thumbUri,
     * the file itself when it has none).
     */
    class Item(val id: String, val uri: Uri, val thumbUri: Uri, val metadata: Metadata)

    fun pickFromGalleryIntent(@StringRes title: Int): Intent = chooserIntent(getContentIntent("video/*"), title)

    fun recordVideoIntent(@StringRes title: Int): Intent = chooserIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE), title)

    fun pickFromAppIntent(packageName: String?): Intent = pickFromAppIntent("video/*", packageName)

    /**
     * The video picked or recorded, copied into the app's files; null when it could not be read.
     */
    fun handleResult(data: Intent?, activity: FragmentActivity, @StringRes progressMessage: Int, localOnly: Boolean, callback: (Item?) -> Unit) =
        activity.handleMediaResult(data, progressMessage, localOnly, ::readItem, callback)

    /**
     * Reads the file's metadata and saves the still of its first frame beside it.
     */
    fun readItem(id: String, file: File): Item {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.path)
            fun int(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
            val rotation = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            val width = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val height = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val thumb = retriever.frameAtTime?.let { frame ->
                File(file.path + ".jpg").also { out -> out.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
            }
            return Item(id, Uri.fromFile(file), Uri.fromFile(thumb ?: file), Metadata(file.path,
                if (rotation % 180 == 0) width else height, if (rotation % 180 == 0) height else width, rotation, file.lastModified()))
        } catch (e: Exception) {
            logException(e)
            return Item(id, Uri.fromFile(file), Uri.fromFile(file), Metadata(file.path, 0, 0, 0, file.lastModified()))
        } finally {
            retriever.release()
        }
    }
}
