/*
 * Passes the API result unchanged to the given suspending completion callback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend inline fun <T> fetchAdsInlinedCompletion(completion: suspend (ApiResponse<T>) -> Unit, result: ApiResponse<T>) {
    completion(result)
}
