package com.dorderio.app.utilities

import android.app.Activity
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.model.Media
import com.dorderio.core.base.appContext
import com.dorderio.core.util.logException
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpPicture
import java.io.File
import java.io.IOException

/**
 * A new empty file in the app's cache, for media fetched from another app; null when none can be made.
 */
fun tempFile(): File? = try {
    File.createTempFile("media", null, appContext.cacheDir)
} catch (e: IOException) {
    logException(e)
    null
}

private val youTubeIdPattern = Regex("""(?:youtube\.com/(?:watch\?(?:.*&)?v=|embed/|shorts/|v/)|youtu\.be/)([A-Za-z0-9_-]{11})""")

/**
 * The id of the YouTube video the link points at, or null when it is no YouTube video link.
 */
fun youTubeVideoId(url: String): String? = youTubeIdPattern.find(url)?.groupValues?.get(1)

/**
 * Asks for the link to a YouTube video and hands it to the callback as a YouTube media (its id as
 * asset and media id, YouTube's still as thumbnail); a link that is no YouTube video is refused.
 */
fun Activity.pickYouTubeVideo(callback: (Media) -> Unit) {
    val input = EditText(this).apply { setHint(R.string.link_to_youtube_video) }
    AlertDialog.Builder(this)
        .setTitle(R.string.link_to_youtube_video)
        .setView(input)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val url = input.text.toString().trim()
            val id = youTubeVideoId(url)
            if (id == null)
                toast(R.string.not_a_youtube_video_link)
            else
                callback(Media(Media.typeYouTubeVideo).apply {
                    this.url = url
                    assetId = id
                    mediaId = id
                    thumbUrl = "https://img.youtube.com/vi/$id/mqdefault.jpg"
                })
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * The SVG parsed, or null when the file is no valid SVG.
 */
val Sharp.validSvgOrNull: SharpPicture?
    get() = try {
        sharpPicture
    } catch (e: Exception) {
        null
    }
