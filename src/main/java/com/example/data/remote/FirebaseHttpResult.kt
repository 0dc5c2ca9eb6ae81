/*
 * Wraps a Firebase HTTP call's outcome: a parsed value, a status code with message, or a network
 * failure.
 */
package com.example.data.remote

sealed class FirebaseHttpResult<out T> {
    data class Success<T>(val data: T) : FirebaseHttpResult<T>()
    data class HttpError(val code: Int, val message: String) : FirebaseHttpResult<Nothing>()
    data class NetworkError(val message: String) : FirebaseHttpResult<Nothing>()
}
