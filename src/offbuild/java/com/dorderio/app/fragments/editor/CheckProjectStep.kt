/*
 * Callable step that runs the project check for its order within the coroutine scope it was built
 * with.
 */
package com.dorderio.app.fragments.editor

import kotlinx.coroutines.CoroutineScope

class CheckProjectStep(
    private val order: PageOrder,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke(): Any? = RefreshChecks.checkProject(order, scope)
}
