/*
 * Hands the API result to the suspending completion callback without changes.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend inline fun <T> fetchAvailableActionsCompletion(completion: suspend (ApiResponse<T>) -> Unit, result: ApiResponse<T>) {
    completion(result)
}
