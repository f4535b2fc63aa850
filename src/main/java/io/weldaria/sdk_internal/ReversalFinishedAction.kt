/*
 * Invoking this action hands the stored TransactionData to the ReversalListener through
 * onReversalFinished, passing it on without any check or change.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.ReversalListener

internal class ReversalFinishedAction(
    private val listener: ReversalListener,
    private val transactionData: TransactionData
) {

    operator fun invoke() {
        listener.onReversalFinished(transactionData)
    }
}
