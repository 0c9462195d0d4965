/*
 * Forwards a new ApiResponse built from the result's data and status to completion.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend inline fun <T> fetchAdsInlinedReset(completion: suspend (ApiResponse<T>) -> Unit, result: ApiResponse<T>) {
    completion(ApiResponse(result.data, result.status))
}
