/*
 * Invokes completion with a new ApiResponse made of null and the result's data.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend inline fun <T> fetchAvailableActionsReset(completion: suspend (ApiResponse<T>) -> Unit, result: ApiResponse<T>) {
    completion(ApiResponse(null, result.data))
}
