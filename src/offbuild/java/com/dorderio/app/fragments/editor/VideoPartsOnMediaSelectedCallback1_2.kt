/*
 * Refreshes the parts list only while it still has pending items.
 */
package com.dorderio.app.fragments.editor

class VideoPartsOnMediaSelectedCallback1_2(val parts: VideoParts) {
    suspend operator fun invoke() {
        if (parts.hasPendingItems())
            parts.refreshList()
    }
}
