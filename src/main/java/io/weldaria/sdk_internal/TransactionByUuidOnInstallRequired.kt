/*
 * Handles a transaction lookup that needs installation first: it runs install, and on true repeats
 * the lookup with unchanged arguments.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionListener

internal suspend fun WeldaRiaLogicBase.getTransactionByUuidInstallRequiredBlock(
    transactionUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetTransactionListener
) {
    if (install()) {
        getTransactionByUuid(transactionUuid, enableReceiptUi, finishTimeOut, listener)
    } else {
        // Install returned false, so NOT_INSTALLED is reported and the lookup is not retried.
        listener.onFailure(GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
