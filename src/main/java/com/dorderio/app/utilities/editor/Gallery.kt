/*
 * Lists the device's images by querying the media store, newest modified first, and turns each row
 * into a typeAsset Media, skipping SVG rows unless vectors is set; use closes the cursor however
 * the loop ends.
 */
package com.dorderio.app.utilities.editor

import android.app.Activity
import android.content.ContentUris
import android.provider.MediaStore
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size

/**
 * The device gallery's images, newest first, as media of the device (typeAsset); SVG files only
 * with vectors. Null when the gallery cannot be read.
 */
@Suppress("DEPRECATION")
fun getGalleryImages(activity: Activity, vectors: Boolean): List<Media>? {
    val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val columns = arrayOf(
        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_MODIFIED
    )
    // A null cursor from the resolver becomes the null result.
    val cursor = activity.contentResolver.query(uri, columns, null, null, "${MediaStore.Images.Media.DATE_MODIFIED} DESC") ?: return null
    return cursor.use {
        val media = mutableListOf<Media>()
        while (it.moveToNext()) {
            // Indexes follow the order of columns, so 2 is the MIME type; a missing type reads as
            // empty and the row is kept as a non-SVG.
            val mime = it.getString(2).orEmpty()
            if (mime == "image/svg+xml" && !vectors) continue
            val id = it.getLong(0)
            media += Media(Media.typeAsset).apply {
                assetId = id.toString()
                mediaId = ContentUris.withAppendedId(uri, id).toString()
                fileUrl = it.getString(1)
                thumbUrl = mediaId
                size = Size(it.getInt(3), it.getInt(4))
                // The column holds seconds, turned into milliseconds: 5 becomes 5000.
                epochDate = it.getLong(5) * 1000
                if (mime == "image/svg+xml") confirmedExtension = "svg"
            }
        }
        media
    }
}
