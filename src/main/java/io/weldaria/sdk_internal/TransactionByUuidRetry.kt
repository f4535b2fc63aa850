/*
 * Retries a transaction lookup by calling getTransactionByUuid again with identical arguments and
 * the same listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetTransactionListener

internal suspend fun WeldaRiaLogicBase.retryTransactionByUuid(
    transactionUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetTransactionListener
) {
    getTransactionByUuid(transactionUuid, enableReceiptUi, finishTimeOut, listener)
}
