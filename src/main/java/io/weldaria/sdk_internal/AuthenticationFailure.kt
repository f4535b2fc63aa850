/*
 * Reports a failed login to the transaction-page listener by wrapping the error message in an
 * AuthenticationFailed result.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal suspend fun authenticationFailure(message: String, listener: GetTransactionPageListener) {
    listener.onFailure(GetDataFailure.AuthenticationFailed(message))
}
