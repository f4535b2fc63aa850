package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.TransactionData

/** Receives the result of a reversal. */
interface ReversalListener {
    fun onReversalFinished(transactionData: TransactionData)

    fun onReversalFailed(failure: ReversalFailure)
}
