/*
 * Invokes this suspend callback with the given response and returns its result.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.ApiResponse

suspend fun (suspend (ApiResponse<*>) -> Unit).awaitCompletion(result: ApiResponse<*>) = invoke(result)
