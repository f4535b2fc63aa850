/*
 * Invoking this action reports a reconcile failure of type InvalidAdminPin to the
 * ReconcileListener, with no further data attached.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.listeners.ReconcileListener

internal class ReconcileInvalidAdminPinAction(private val listener: ReconcileListener) {
    operator fun invoke() {
        listener.onReconcileFailed(
            ReconcileFailure.InvalidAdminPin
        )
    }
}
