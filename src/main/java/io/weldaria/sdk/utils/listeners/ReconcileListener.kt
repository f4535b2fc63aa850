package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.enums.ReconcileFailure

/** Receives the result of a reconciliation. */
interface ReconcileListener {
    fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?)

    fun onReconcileFailed(failure: ReconcileFailure)
}
