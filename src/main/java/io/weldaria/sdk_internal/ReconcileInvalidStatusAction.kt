/*
 * Invoking this action passes the stored status-check errors to the ReconcileListener inside an
 * InvalidStatus reconcile failure; the list is forwarded as given, even when empty.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReconcileListener

internal class ReconcileInvalidStatusAction(
    private val listener: ReconcileListener,
    private val healthCheckErrors: List<StatusCheckError>
) {
    operator fun invoke() {
        listener.onReconcileFailed(
            ReconcileFailure.InvalidStatus(healthCheckErrors)
        )
    }
}
