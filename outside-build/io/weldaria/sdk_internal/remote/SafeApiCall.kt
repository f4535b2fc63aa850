/*
 * Wraps a suspending call's result in ApiResponse.Success, or passes any thrown Throwable to
 * resolveError.
 */
package io.weldaria.sdk_internal.remote

internal suspend inline fun <T : Any> safeApiCall(crossinline call: suspend () -> T): ApiResponse<T> =
    try {
        ApiResponse.Success(call.invoke())
    } catch (throwable: Throwable) {
        resolveError(throwable)
    }
