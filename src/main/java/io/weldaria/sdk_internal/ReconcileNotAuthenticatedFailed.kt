package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReconcileListener

/**
 * Reports the given status errors to the listener as a reconcile failure.
 *
 * @param listener Callback interface for reconcile events
 * @param status List of status errors indicating the reason for failure
 */
internal suspend fun reconcileNotAuthenticatedFailed(listener: ReconcileListener, status: List<StatusCheckError>) {
    // The status list is passed through unchanged, so an empty list still reports a failure, with
    // no errors.
    listener.onReconcileFailed(ReconcileFailure.InvalidStatus(status))
}
