/*
 * Wraps a second call to getReconciliationByUuid, which the login path uses to repeat the fetch
 * once authentication succeeds.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Repeats the fetch with the caller's arguments.
 */
internal suspend fun WeldaRiaLogicBase.retryReconciliation(
    uuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetReconcileListener,
) {

    // Results go to the same listener as the first attempt.
    getReconciliationByUuid(
        reconciliationUuid = uuid,
        enableReceiptUi = enableReceiptUi,
        finishTimeOut = finishTimeOut,
        listener = listener,
    )
}
