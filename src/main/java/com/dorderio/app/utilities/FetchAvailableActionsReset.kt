/*
 * Invokes completion with a new ApiResponse made of the result's data and status.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend inline fun <T> fetchAvailableActionsReset(completion: suspend (ApiResponse<T>) -> Unit, result: ApiResponse<T>) {
    completion(ApiResponse(result.data, result.status))
}
