package search

import com.dorderio.core.util.normalize

/**
 * Local search: a text matches when it holds every word of the search, ignoring case and accents.
 */
object TextMatcher {
    fun matches(text: String, search: String): Boolean {
        val normalized = text.normalize()
        return search.normalize().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { normalized.contains(it) }
    }
}
