/*
 * Sends the listener an InvalidStatus failure whose only error is UNSUPPORTED_SDK_VERSION, without
 * fetching anything.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal suspend fun unsupportedVersionFailure(listener: GetTransactionPageListener) {
    listener.onFailure(GetDataFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)))
}
