/*
 * Callable step that runs the templates check on its order; its result may be null.
 */
package com.dorderio.app.fragments.editor

class CheckTemplatesStep(private val order: PageOrder) {
    suspend operator fun invoke(): Any? = RefreshChecks.checkTemplates(order)
}
