/*
 * Reports an invalid status, with the status-check errors given at construction, to a
 * transaction-page listener when called.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal class GetPageInvalidStatusNotifier(
    private val listener: GetTransactionPageListener,
    private val healthCheckErrors: List<StatusCheckError>,
) {
    operator fun invoke() {
        listener.onFailure(GetDataFailure.InvalidStatus(healthCheckErrors))
    }
}
