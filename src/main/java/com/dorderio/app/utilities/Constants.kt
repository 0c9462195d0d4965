package com.dorderio.app.utilities

object Constants {
    /**
     * The languages the app is translated to, in the order language lists show them first.
     */
    val languageSortOrder = listOf("en", "es", "pt", "fr", "de", "it")

    /**
     * The languages the web editor supports until the server tells otherwise.
     */
    val defaultSupportedLanguages = languageSortOrder.toSet()

    /**
     * The custom marketing materials, the team members and the millions of premium videos that
     * business plans offer.
     */
    const val NUMBER_OF_PACKAGES_AVAILIBLE = 100
    const val TEAM_SIZE_LIMIT = 10
    const val NUMBER_OF_PREMIUM_VIDEOS_AVAILIBLE = 10
}
