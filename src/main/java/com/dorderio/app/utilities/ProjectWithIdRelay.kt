/*
 * Inside a coroutine scope, hands the completion a new response built from the stored
 * response's data and status.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import kotlinx.coroutines.CoroutineScope

class ProjectWithIdRelay<T>(
    private val completion: suspend (ApiResponse<T>) -> Unit,
    private val result: ApiResponse<T>
) {
    suspend operator fun CoroutineScope.invoke() =
        completion(ApiResponse(result.data, result.status))
}
