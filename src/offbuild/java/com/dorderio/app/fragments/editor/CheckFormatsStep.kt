/*
 * Callable step that passes the formats-loaded flag and order to the formats check.
 */
package com.dorderio.app.fragments.editor

class CheckFormatsStep(
    private val formatsLoaded: Boolean,
    private val order: PageOrder
) {
    suspend operator fun invoke(): Any? = RefreshChecks.checkFormats(formatsLoaded, order)
}
