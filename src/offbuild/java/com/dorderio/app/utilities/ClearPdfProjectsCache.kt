/*
 * Removes cached project entries whose key contains any of Cache.pdfCacheKeys, then starts a
 * credit refresh.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun String.matchesCacheKey() = matchesAnyCacheEntry

private val String.matchesAnyCacheEntry get() = Cache.pdfCacheKeys.any { contains(it) }

suspend fun clearPdfProjectsCache(owner: CoroutineScope) {
    with(Cache.projectsByKey.keys) {
        removeAll { it.matchesCacheKey() }
    }

    // The refresh is not awaited, so this returns before it ends.
    owner.launch {
        refreshCredit()
    }
}
