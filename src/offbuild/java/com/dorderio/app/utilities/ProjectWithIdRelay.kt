/*
 * Inside a coroutine scope, hands the completion a new response built from null and the stored
 * response's data.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse
import kotlinx.coroutines.CoroutineScope

class ProjectWithIdRelay<T>(
    private val completion: suspend (ApiResponse<T>) -> Unit,
    private val result: ApiResponse<T>
) {
    suspend operator fun CoroutineScope.invoke() =
        completion(ApiResponse(null, result.data))
}
