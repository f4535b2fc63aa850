package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

/**
 * Internal helper function to notify reconciliation page invalid status failure
 */
internal fun notifyReconciliationPageInvalidStatus(
    listener: GetReconciliationPageListener,
    healthCheckErrors: List<StatusCheckError>
) {
    // An empty healthCheckErrors list is not rejected and still reaches the listener as
    // InvalidStatus.
    listener.onFailure(GetDataFailure.InvalidStatus(healthCheckErrors))
}
