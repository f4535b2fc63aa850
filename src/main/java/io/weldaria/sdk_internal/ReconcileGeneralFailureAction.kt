/*
 * Invoking this action tells the ReconcileListener that reconciliation failed with a
 * GeneralFailure, which carries no detail.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.listeners.ReconcileListener

internal class ReconcileGeneralFailureAction(private val listener: ReconcileListener) {
    operator fun invoke() {
        listener.onReconcileFailed(ReconcileFailure.GeneralFailure)
    }
}
