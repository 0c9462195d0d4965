/*
 * Builds a selected SVG asset Media from the local file's name, modification time and path, and
 * posts it while the picker is alive. Unlike the GIF path, it sets no size.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Media
import com.dorderio.core.util.isAlive
import java.io.File

internal suspend fun MediaSourcePicker.fetchSvgMedia(file: File) {
    if (isAlive) {
        Media(Media.typeAsset).apply {
            selected = true
            confirmedExtension = "svg"

            assetId = file.name
            epochDate = file.lastModified()
            mediaId = file.path
            fileUrl = file.path

            postMediaSelected(this)
        }
    }
}
