/*
 * Attempts an install and, if it succeeds, retries the reconciliation lookup; otherwise it reports
 * a NOT_INSTALLED status failure to the listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Gets reconciliation by UUID when install is required
 */
internal suspend fun getReconciliationByUuidOnInstallRequired(
    logic: WeldaRiaLogicBase,
    reconciliationUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetReconcileListener
) {
    if (logic.install()) {
        // Retries with the same arguments after the install, passing the listener along so it
        // receives the result.
        logic.getReconciliationByUuid(reconciliationUuid, enableReceiptUi, finishTimeOut, listener)
    }else{

        listener.onFailure(
            GetDataFailure.InvalidStatus(
                listOf(
                    StatusCheckError.NOT_INSTALLED
                )
            )
        )

    }
}
