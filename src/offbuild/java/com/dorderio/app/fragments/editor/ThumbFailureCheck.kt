/*
 * Marks a data: thumbnail as failed and reports it; otherwise clears the holder's image and
 * restores full opacity.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

private fun Layers.ViewHolder.applyDataThumbnail(position: Int, thumbnail: String, item: EditorElement) {
    // Ignores results for a position the holder no longer shows.
    if (position != this@applyDataThumbnail.currentPosition)
        return

    if (thumbnail.startsWith("data:")) {
        item.thumbUrl = "failed"
        onFailedToLoadThumbnail(position, item)
    } else {
        this@applyDataThumbnail.thumbnailView.alpha = 1f
        this@applyDataThumbnail.thumbnailView.setImageDrawable(null)
    }
}
