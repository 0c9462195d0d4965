/*
 * Hands the completion a new response that keeps only the original status code and has null data.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

class UpdateUserDetailsForwarder(
    private val completion: suspend (ApiResponse<Any?>) -> Unit,
    private val result: ApiResponse<*>,
) {
    suspend fun run() {
        completion(ApiResponse<Any?>(null, result.code))
    }
}
