package com.dorderio.app.domain

import com.dorderio.app.model.Asset
import com.dorderio.app.model.License
import dagger.Reusable
import javax.inject.Inject

@Reusable
class GetUpdatedLicensesUseCase @Inject constructor(
    private val cache: Map<String, List<Asset>>
) {

    /**
     * Licenses with cached assets are replaced by one media per asset of [forAssetClass], without duplicates.
     * Licenses without cached assets are kept as they are.
     */
    operator fun <T : Asset> invoke(
        collection: Collection<License>,
        forAssetClass: Class<T>
    ): List<License> {
        val licensesFinal = mutableListOf<License>()

        collection.forEach { license ->
            val assets = cache[license.licenseId]
            // An empty cached list, or one with no asset of forAssetClass, drops the license; only
            // a missing cache entry keeps it.
            if (assets != null) {
                // Duplicates are judged by equals against everything added so far, including kept
                // licenses.
                assets.asSequence()
                    .filterIsInstance(forAssetClass)
                    .map { licensedAsset ->
                        licensedAsset.toMedia().apply {
                            asset = licensedAsset
                        }
                    }
                    .forEach { media ->
                        if (!licensesFinal.contains(media)) licensesFinal.add(media)
                    }
            } else {
                // Kept licenses skip the duplicate check, so repeats in collection remain.
                licensesFinal.add(license)
            }
        }

        return licensesFinal
    }

}
