package com.dorderio.app.network.model

/**
 * The outcome of a load: its value, or the HTTP status (0 when the server could not be reached)
 * with the error message.
 */
sealed class NetworkResult<out T, out E> {
    class Success<out T>(val value: T) : NetworkResult<T, Nothing>()
    class Error<out E>(val status: Int, val message: E) : NetworkResult<Nothing, E>()
}
