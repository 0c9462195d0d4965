/*
 * Wraps the config check on one order as a callable suspend step.
 */
package com.dorderio.app.fragments.editor

class CheckConfigStep(private val order: PageOrder) {
    suspend operator fun invoke(): Any = RefreshChecks.checkConfig(order)
}
