/*
 * Reports a reconcile failure whose invalid-status list holds exactly one error, the unsupported
 * SDK version. It does not switch threads itself, so the caller chooses the context.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReconcileListener

internal class ReconcileUnsupportedVersionReporter(
    private val listener: ReconcileListener,
) {
    suspend operator fun invoke() {
        listener.onReconcileFailed(
            ReconcileFailure.InvalidStatus(
                listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION),
            ),
        )
    }
}
