/*
 * Invoking this action delivers the stored reconciliation receipt to the ReconcileListener through
 * onReconcileFinished, with no check or change.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.listeners.ReconcileListener

internal class ReconcileFinishedAction(
    private val listener: ReconcileListener,
    private val data: ReconciliationReceipt
) {

    operator fun invoke() {
        listener.onReconcileFinished(data)
    }
}
