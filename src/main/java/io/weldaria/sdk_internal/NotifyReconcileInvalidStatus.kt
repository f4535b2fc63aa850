package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Internal helper function to notify reconciliation invalid status failure
 */
internal fun notifyReconcileInvalidStatus(
    listener: GetReconcileListener,
    healthCheckErrors: List<StatusCheckError>
) {
    // An empty error list is not rejected here and still reports InvalidStatus to the listener.
    listener.onFailure(GetDataFailure.InvalidStatus(healthCheckErrors))
}
