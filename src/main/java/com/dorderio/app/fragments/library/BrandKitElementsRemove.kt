/*
 * Applies the server's reply to deleting an asset or folder, choosing the feedback by status code,
 * then hides progress.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.Asset
import com.dorderio.app.model.Cache
import com.dorderio.app.network.ApiResponse
import com.dorderio.core.base.color
import com.dorderio.logos.R
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject

class BrandKitElementsRemove<T : Asset>(
    private val thisRemove: Asset,
    private val elements: BrandKitElements<T>
) {
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(response: ApiResponse<JSONObject>) {
        when (response.code) {
            204, 404 -> {
                // Both 204 and 404 count as gone: when the asset has a cache key, entries with its
                // id are dropped from the shared folder cache, and it is also removed from the
                // list.
                thisRemove.cacheKey()?.let { folderKey ->
                    (Cache.folderContents()[folderKey] as MutableList<Asset>?)?.removeAll { it.id == thisRemove.id }
                }

                elements.remove(thisRemove as T)
            }
            400 -> {
                elements.showSnackbar(R.string.please_remove_all_folders_and_content_inside_before_removing_this_folder, Snackbar.LENGTH_INDEFINITE, elements.color(R.color.error), android.R.string.ok)
            }
            else -> {
                val code = response.code

                // && binds tighter than ||, so the message check applies only to 500: 412 or 428
                // alone, or a 500 whose message contains "placeholder", gives the linked-resource
                // snackbar; any other code gives the generic error.
                if (code == 412 || code == 428 || code == 500 && (response.jsonObject as JSONObject?)?.optString("message")?.contains("placeholder", ignoreCase = true) == true)
                    elements.showSnackbar(R.string.unable_to_delete_this_resource_because_your_brand_kit_is_linked_to_it, Snackbar.LENGTH_INDEFINITE, elements.color(R.color.error), android.R.string.ok)
                else
                    elements.showError(true)
            }
        }

        elements.hideProgress()
    }
}
