/*
 * Loads an item once sizes are available. When the size repository already has sizes it loads at
 * once. Otherwise it fetches them with the view disabled, then reloads the item or shows a generic
 * error.
 */
package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.utilities.showGenericError

internal suspend fun ImageViewer.loadWithSizeCheck(
    item: EditableMedia,
    previewUrl: String?,
    backRemoverFlow: Boolean,
    view: View
) {
    if (sizeRepository().sizes.isNotEmpty()) {
        loadItem(item, previewUrl, backRemoverFlow)
        return
    }

    view.isEnabled = false

    val resources = sizeRepository().fetchSizes()

    view.isEnabled = true

    if (resources.success) {
        reloadItem(item, previewUrl, backRemoverFlow)
    } else {
        showGenericError()
    }
}
