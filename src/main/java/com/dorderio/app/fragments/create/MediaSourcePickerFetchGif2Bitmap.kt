/*
 * Turns the loaded GIF bitmap into a selected asset Media and posts it to the picker. When no
 * bitmap arrived, it shows a generic failure toast instead.
 */
package com.dorderio.app.fragments.create

import android.graphics.Bitmap
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.base.put
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import java.io.File

internal class MediaSourcePickerFetchGif2Bitmap(
    private val inaccessibleExternalPath: String?,
    private val file: File
) : (MediaSourcePicker, Bitmap?) -> Unit {
    override fun invoke(fetchAndLoadGif: MediaSourcePicker, bitmap: Bitmap?) {
        if (bitmap != null) {
            if (fetchAndLoadGif.isAlive) {
                Media(Media.typeAsset).apply {
                    // Remember the original external path of the local copy
                    inaccessibleExternalPath?.let {
                        // The key is built from the local path, so cache/a.gif gives
                        // prefsKeyOriginalPathForPath_cache/a.gif. Nothing is stored when the
                        // external path is null.
                        usagePrefs.put("prefsKeyOriginalPathForPath_${file.path}", it)
                    }

                    selected = true
                    confirmedExtension = "gif"

                    assetId = file.name
                    epochDate = file.lastModified()
                    mediaId = file.path
                    fileUrl = file.path
                    // The bitmap is used only for its dimensions, which are read here as ints
                    // before the bitmap is recycled below.
                    size = Size(bitmap.width, bitmap.height)

                    fetchAndLoadGif.postMediaSelected(this)
                }
            }

            // Runs even when the picker is no longer alive, so the bitmap is freed whether or not
            // the Media was posted.
            bitmap.recycle()
        } else if (fetchAndLoadGif.isAlive)
            fetchAndLoadGif.toast(R.string.we_could_not_process_your_request_at_this_time)
    }
}
