/*
 * Forwards an API result unchanged to a suspending completion callback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend fun <T> passResultToCompletion(completion: suspend (ApiResponse<T>) -> Unit, result: ApiResponse<T>) = completion(result)
