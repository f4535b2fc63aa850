/*
 * Wraps a login error message in an authentication failure and passes it to the reconcile
 * listener's failure callback.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.listeners.ReconcileListener

internal class ReconcileAuthFailedHandler(
    private val listener: ReconcileListener,
) {
    suspend operator fun invoke(message: String) {
        listener.onReconcileFailed(
            ReconcileFailure.AuthenticationFailed(message),
        )
    }
}
