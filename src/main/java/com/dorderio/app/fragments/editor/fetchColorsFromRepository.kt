/*
 * Always asks the repository to refresh brand kit colors for brandKitContext and returns its
 * NetworkResult as is.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.network.model.NetworkResult

internal suspend fun PullOutColorPicker.fetchColorsFromRepository(): NetworkResult<Unit, String> {
    return repository.fetchBrandKitAssets(brandKitContext, BrandKitAssetType.COLOR, activity, refresh = true)
}
