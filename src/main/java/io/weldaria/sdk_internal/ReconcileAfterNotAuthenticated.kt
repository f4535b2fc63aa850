package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.ReconcileListener

import java.util.UUID

/**
 * Handles the reconciliation process after login.
 * It resumes the reconciliation process with the original parameters.
 *
 * @param base The base instance for accessing core SDK functionality
 * @param reconcileId Unique identifier for this reconciliation
 * @param enableReceiptUi Whether to show receipt UI for the reconciliation
 * @param enableUiDismiss Whether to enable UI dismiss functionality
 * @param adminPin Admin PIN for the reconciliation
 * @param finishTimeOut Timeout for reconciliation completion
 * @param listener Callback interface for reconcile events
 */
internal suspend fun reconcileAfterNotAuthenticated(
    base: WeldaRiaLogicBase,
    reconcileId: UUID,
    enableReceiptUi: Boolean,
    enableUiDismiss: Boolean,
    adminPin: String?,
    finishTimeOut: Long,
    listener: ReconcileListener
) = base.reconcile(
    reconcileId,
    enableReceiptUi,
    enableUiDismiss,
    adminPin,
    finishTimeOut,
    listener
)
