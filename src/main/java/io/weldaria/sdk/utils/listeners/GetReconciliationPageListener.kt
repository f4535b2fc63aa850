package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.utils.enums.GetDataFailure

/** Receives one page of reconciliations. */
interface GetReconciliationPageListener {
    fun onSuccess(data: ReconciliationList?)

    fun onFailure(failure: GetDataFailure)
}
