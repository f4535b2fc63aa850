/*
 * Serves as the login invalid-status callback, passing the given status error list straight into
 * an InvalidStatus failure for the listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal suspend fun notAuthenticatedFailure(
    status: List<StatusCheckError>,
    listener: GetTransactionPageListener
) {
    listener.onFailure(GetDataFailure.InvalidStatus(status))
}
