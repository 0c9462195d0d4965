package com.dorderio.app.network.model

/**
 * A value the server answered, or the status of the failed request.
 */
sealed class ServerResult<out T> {
    class Success<T>(val value: T) : ServerResult<T>()
    class Failure(val status: Int) : ServerResult<Nothing>()
}
