/*
 * Gives the completion a new response with null data and only the original status, so any result
 * type fits.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend fun <T> passEmptyResultToCompletion(completion: suspend (ApiResponse<T>) -> Unit, result: ApiResponse<*>) = completion(ApiResponse(null, result.status))
