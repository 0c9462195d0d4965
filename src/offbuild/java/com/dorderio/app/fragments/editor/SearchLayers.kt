/*
 * After a 500 ms wait, logs an analytics search event, shows a no-results message on the main
 * dispatcher when searchIndex is negative, then clears the search results.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.mainDispatcher
import com.dorderio.logos.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun SimpleEditor.searchLayers(query: String) {
    delay(500L)
    val action = if (searchMatchIndex < 0) "new_query_no_results" else "new_query"
    Analytics.track("Layers search", mapOf("action" to action, "query_length" to "${query.length}"))

    if (searchIndex < 0) {
        withContext(mainDispatcher()) {
            // For example, selectedIndex 2 gives position 3 while layerIndex is below the element
            // count; otherwise 1.
            showEmptyMessage(if (layerIndex < project.elements.size) 1 + selectedIndex else 1, R.string.no_results)
        }
    }

    setSearchResults(null)
}
