/*
 * Callable step that hands the more-format-sections flag and order to the more-formats check; its
 * result may be null.
 */
package com.dorderio.app.fragments.editor

class CheckMoreFormatsStep(
    private val moreFormatSectionsLoaded: Boolean,
    private val order: PageOrder
) {
    suspend operator fun invoke(): Any? = RefreshChecks.checkMoreFormats(moreFormatSectionsLoaded, order)
}
