/*
 * Forwards a stored API response unchanged to a suspending completion when invoked inside a
 * coroutine scope.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import kotlinx.coroutines.CoroutineScope

class ScheduledPostsCompletion<T>(
    private val completion: suspend (ApiResponse<T>) -> Unit,
    private val result: ApiResponse<T>
) {
    suspend operator fun CoroutineScope.invoke() =
        completion((result))
}
