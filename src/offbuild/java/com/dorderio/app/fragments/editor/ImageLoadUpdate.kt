package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.Media

/**
 * Clears the item's just-created flag and its asset's loaded flag, then rebinds the image. The
 * item must be a Media, or the cast throws.
 */
private fun ElementPicker.ElementViewHolder.updateItem(
    item: EditableMedia,
    position: Int,
    url: String,
    bestVersion: EditableMedia.ElementVersion,
    justLoaded: Boolean
) {
    (item as Media).justCreated = false

    item.asset?.loaded = false

    // A holder that now shows another position, or a load that did not just finish, skips the
    // rebind.
    if (position == this.position() && justLoaded)
        bindImage(url, bestVersion, item, position, false)
}
