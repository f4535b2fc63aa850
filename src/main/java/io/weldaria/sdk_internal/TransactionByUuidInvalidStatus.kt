/*
 * Forwards a status check failure to a transaction listener, wrapping the given status list
 * unchanged in InvalidStatus.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionListener

internal suspend fun reportInvalidStatus(
    listener: GetTransactionListener,
    status: List<StatusCheckError>
) {
    listener.onFailure(GetDataFailure.InvalidStatus(status))
}
