package io.weldaria.sdk_internal

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Internal helper function to notify reconciliation success
 */
internal fun notifyReconcileSuccess(
    listener: GetReconcileListener,
    data: ReconciliationReceipt
) {
    // Runs on the caller's thread, and exceptions from onSuccess propagate back to it.
    listener.onSuccess(data)
}
