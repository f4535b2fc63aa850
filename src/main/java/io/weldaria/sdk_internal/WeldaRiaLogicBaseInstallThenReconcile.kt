/*
 * Runs install first, and only when it succeeds fetches the reconciliation by UUID with the same
 * arguments; a failed install is reported to the listener as NOT_INSTALLED instead.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

internal suspend fun WeldaRiaLogicBase.getReconciliationByUuidInstallRequiredBlock(
    reconciliationUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetReconcileListener,
) {

    // install suspends, and its Boolean result picks the branch, so the fetch never starts before
    // install has returned.
    if (install()) {

        getReconciliationByUuid(
            reconciliationUuid = reconciliationUuid,
            enableReceiptUi = enableReceiptUi,
            finishTimeOut = finishTimeOut,
            listener
        )

    } else {
        // The failure carries a single NOT_INSTALLED entry, and getReconciliationByUuid is not
        // called on this path.
        listener.onFailure(GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))

    }
}
