package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.TransactionData

/** Receives the result of a refund. */
interface RefundListener {
    fun onRefundApproved(transactionData: TransactionData)

    fun onRefundFailed(failure: RefundFailure)
}
