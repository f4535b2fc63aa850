package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.enums.GetDataFailure

/** Receives a single reconciliation fetched by uuid. */
interface GetReconcileListener {
    fun onSuccess(data: ReconciliationReceipt?)

    fun onFailure(failure: GetDataFailure)
}
