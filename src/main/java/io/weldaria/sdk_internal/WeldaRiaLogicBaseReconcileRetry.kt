package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Repeats the fetch with the caller's arguments; getEmv is passed as enableReceiptUi.
 */
internal suspend fun WeldaRiaLogicBase.retryReconciliation(
    uuid: String,
    getEmv: Boolean,
    finishTimeOut: Long,
    listener: GetReconcileListener,
) {

    getReconciliationByUuid(
        reconciliationUuid = uuid,
        enableReceiptUi = getEmv,
        finishTimeOut = finishTimeOut,
        listener = listener,
    )
}
