/*
 * Callable step that runs the restrictions check on its order; its result may be null.
 */
package com.dorderio.app.fragments.editor

class CheckRestrictionsStep(private val order: PageOrder) {
    suspend operator fun invoke(): Any? = RefreshChecks.checkRestrictions(order)
}
