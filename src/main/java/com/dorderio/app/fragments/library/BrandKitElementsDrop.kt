/*
 * Applies the server's reply to dropping an asset into another folder. A non-null result removes
 * the item from the folder it was shown in, puts the clone into the target folder's cached list by
 * order, and refreshes only if that target is on screen; a null result shows an error. Progress is
 * hidden either way, on the parent Recycler when there is one.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.Asset
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.recycler.Recycler
import org.json.JSONObject

class BrandKitElementsDrop<T : Asset>(
    private val vh: BrandKitElements<T>.ElementViewHolder?,
    private val elements: BrandKitElements<T>,
    private val originallyShownFolderId: Long,
    private val item: Asset,
    private val newFolderId: Long,
    private val clone: Asset
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(response: ApiResponse<JSONObject>) {
        vh?.enableFocus(true)

        val json = response.result

        if (json != null) {
            // Read before the stack is cleared, so the refresh check below compares against the
            // folder being viewed.
            val currentFolderId = elements.currentFolderId

            val joinedStack = elements.folderStack.toList()

            // Remove the item from the originally shown folder with an empty folder stack, then restore the folder ID and stack
            elements.folderStack.clear()

            val actualFolderId = elements.currentFolderId
            elements.rootFolderId = originallyShownFolderId
            elements.remove(item as T, true)
            elements.rootFolderId = actualFolderId

            elements.getCache(newFolderId)?.apply {
                // With cached orders 1, 3, 5 and a clone order of 4 this gives index 2, so the
                // clone goes before 5; -1 means no later item, so it is appended.
                val indexOfNextItem = indexOfFirst { it.order > clone.order }

                if (indexOfNextItem > -1)
                    add(indexOfNextItem, clone as T)
                else
                    add(clone as T)
            }

            elements.folderStack.addAll(joinedStack)

            if (currentFolderId == newFolderId) {
                elements.refreshAdapter()
                elements.refreshFromCache()
            }
        } else {
            elements.showError(true)
        }

        ((elements.parentFragment as? Recycler<*>) ?: elements).hideProgress()
    }
}
