package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReconcileListener

import java.util.UUID

/**
 * Handles the installation process when required before reconciliation can proceed.
 * It attempts the installation and then proceeds with reconciliation if successful,
 * otherwise reports a not-installed failure.
 *
 * @param base The base instance for accessing core SDK functionality
 * @param reconcileId Unique identifier for this reconciliation
 * @param enableReceiptUi Whether to show receipt UI for the reconciliation
 * @param enableUiDismiss Whether to enable UI dismiss functionality
 * @param adminPin Admin PIN for the reconciliation
 * @param finishTimeOut Timeout for reconciliation completion
 * @param listener Callback interface for reconcile events
 */
internal suspend fun reconcileInstallRequiredBlock(
    base: WeldaRiaLogicBase,
    reconcileId: UUID,
    enableReceiptUi: Boolean,
    enableUiDismiss: Boolean,
    adminPin: String?,
    finishTimeOut: Long,
    listener: ReconcileListener
) {
    // Reconciliation is attempted only when install() returns true; a false result ends the flow
    // with a failure, with no retry.
    if (base.install()) {
        base.reconcile(
            reconcileId,
            enableReceiptUi,
            enableUiDismiss,
            adminPin,
            finishTimeOut,
            listener
        )
    } else {
        // This callback is not switched to the main dispatcher, unlike the purchase
        // unsupported-version path; it runs in the caller's context.
        listener.onReconcileFailed(
            ReconcileFailure.InvalidStatus(
                listOf(
                    StatusCheckError.NOT_INSTALLED
                )
            )
        )
    }
}
