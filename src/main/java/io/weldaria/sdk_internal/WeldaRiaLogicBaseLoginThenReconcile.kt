/*
 * Recovers a reconciliation fetch that failed for lack of authentication by logging in, then
 * handing each login outcome to the same listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconcileListener

internal suspend fun WeldaRiaLogicBase.getReconciliationByUuidNotAuthenticatedBlock(
    reconciliationUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetReconcileListener,
) {

    // Success retries the fetch. Status errors and authentication failures both end in
    // listener.onFailure.
    login(
        30,
        true,
        {
            // The retry passes the original uuid, receipt UI flag and timeout, so the repeated
            // fetch asks for the same reconciliation.
            retryReconciliation(
                uuid = reconciliationUuid,
                enableReceiptUi = enableReceiptUi,
                finishTimeOut = finishTimeOut,
                listener = listener,
            )
        },
        {
            reportInvalidStatus(listener, it)
        },
        {
            reportAuthenticationFailed(listener, it)
        }
    )
}
