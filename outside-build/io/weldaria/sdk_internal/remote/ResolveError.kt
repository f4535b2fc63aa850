/*
 * Turns a throwable from a remote call into an ApiResponse.Error by kind: HTTP failures are
 * classified by status code with a message decoded from the error body, serialization failures
 * become parsing errors, unknown hosts become network errors, and anything else is unexpected.
 */
package io.weldaria.sdk_internal.remote

import io.weldaria.sdk.data.models.ServerErrorMessage
import io.weldaria.sdk_internal.utils.NiceErrors
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import retrofit2.HttpException
import java.net.HttpURLConnection
import java.net.UnknownHostException

internal fun resolveError(throwable: Throwable): ApiResponse.Error {
    return when (throwable) {
        is HttpException -> {
            throwable.resolveHttpException()
        }

        is SerializationException -> {
            RequestException
                .parsingException(throwable = throwable)
        }

        is UnknownHostException -> {
            RequestException
                .networkError(throwable = throwable)
        }

        else -> {
            RequestException
                .unexpectedError(throwable)
        }
    }.asFailure()
}

private fun HttpException.resolveHttpException(): RequestException {

    // When decoding the body gives null, the NiceErrors parsing-failure message stands in.
    val errorMessage =
        this.resolveHttpExceptionServerErrorMsg()
            ?: NiceErrors.PARSING_ERROR_MSG_FAILED.messageError

    // 401 maps to authenticationError, 404 to notFountError, and any other code, such as 500, to
    // serviceError.
    return when (this.code()) {
        HttpURLConnection.HTTP_UNAUTHORIZED -> {
            RequestException
                .authenticationError(
                    throwable = this,
                    msg = errorMessage
                )
        }

        HttpURLConnection.HTTP_NOT_FOUND -> {
            RequestException.notFountError(
                throwable = this,
                msg = errorMessage
            )
        }

        else -> {
            RequestException.serviceError(
                throwable = this,
                msg = errorMessage
            )
        }
    }
}

private fun RequestException.asFailure(): ApiResponse.Error {
    return ApiResponse.Error(this)
}

private fun HttpException.resolveHttpExceptionServerErrorMsg(): ServerErrorMessage? {
    return try {
        // A missing response or body becomes an empty string, which fails to decode and so ends in
        // null.
        val errorMessageObject = this.response()?.errorBody()?.string() ?: ""
        Json { ignoreUnknownKeys = true; isLenient = true }
            .decodeFromString<ServerErrorMessage>(errorMessageObject)
    } catch (e: Throwable) {
        null
    }
}
