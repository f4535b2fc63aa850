package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.GetTransactionListener

/**
 * Internal helper function to notify transaction success
 */
internal fun notifyTransactionSuccess(
    listener: GetTransactionListener,
    transactionData: TransactionData
) {
    // Delivered synchronously, so an exception from onSuccess propagates to the caller.
    listener.onSuccess(transactionData)
}
