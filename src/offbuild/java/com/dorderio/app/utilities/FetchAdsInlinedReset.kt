/*
 * Forwards a new ApiResponse built from null and the result's data to completion.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend inline fun <T> fetchAdsInlinedReset(completion: suspend (ApiResponse<T>) -> Unit, result: ApiResponse<T>) {
    completion(ApiResponse(null, result.data))
}
