/*
 * Invoking this action reports the stored server message to the ReconcileListener through
 * onReconcileFailed, wrapped as a FailureMessage reconcile failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.listeners.ReconcileListener

internal class ReconcileFailureMessageAction(
    private val listener: ReconcileListener,
    private val serverMessage: String
) {
    operator fun invoke() {
        listener.onReconcileFailed(
            ReconcileFailure.FailureMessage(serverMessage)
        )
    }
}
