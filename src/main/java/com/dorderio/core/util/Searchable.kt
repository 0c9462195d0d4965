package com.dorderio.core.util

/**
 * A screen whose list is filtered by a search text.
 */
interface Searchable {
    var searchText: String
}
