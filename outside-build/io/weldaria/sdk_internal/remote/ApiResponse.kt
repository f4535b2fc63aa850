/*
 * Holds a call's outcome: a non-null success value or a RequestException.
 */
package io.weldaria.sdk_internal.remote

sealed class ApiResponse<out T> {

    data class Success<out T : Any>(val items: T) : ApiResponse<T>()

    data class Error(val requestException: RequestException) : ApiResponse<Nothing>()

}
