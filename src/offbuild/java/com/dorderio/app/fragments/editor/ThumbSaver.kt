package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import com.dorderio.app.model.EditorElement
import java.io.File

private suspend fun Layers.ViewHolder.saveThumbOrFail(
    position: Int,
    bitmap: Bitmap?,
    item: EditorElement,
    thumbFile: File
) {
    // If the holder has been rebound to another position since the work began, this result is
    // dropped.
    if (position != this@saveThumbOrFail.currentPosition)
        return

    // A null bitmap and a missing file both mark the item failed.
    if (bitmap == null) {
        item.thumbUrl = "failed"
        onFailedToLoadThumbFile(position, item)
    } else if (thumbFile.thumbExists()) {
        // Check again that this holder hasn't been subsequently bound, in which case don't update the UI
        if (position == this@saveThumbOrFail.currentPosition)
            updateThumbnail(position, item, thumbFile)
    } else {
        item.thumbUrl = "failed"
        onFailedToLoadThumbFile(position, item)
    }
}
