/*
 * Reloads the picker's brand kit palettes through the repository with refresh = true; a null
 * result means no request was sent because optionalBrandKitContext was null.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.network.model.NetworkResult

internal suspend fun PullOutColorPicker.fetchPalettesForBrandKit(): NetworkResult<Unit, String>? {
    // Nothing to load without a brand kit context
    val context = optionalBrandKitContext ?: return null
    return repository.fetchBrandKitAssets(context, BrandKitAssetType.PALETTE, activity, refresh = true)
}
