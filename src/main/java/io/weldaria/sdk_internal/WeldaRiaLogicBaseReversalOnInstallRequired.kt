/*
 * Runs install first and only proceeds with the reversal when install returns true; otherwise the
 * listener gets a NOT_INSTALLED invalid status.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReversalListener

internal suspend fun WeldaRiaLogicBase.reversalInstallRequiredBlock(
    transactionUuid: String?,
    enableReceiptUi: Boolean,
    enableUiDismiss: Boolean, finishTimeOut: Long,
    listener: ReversalListener
) {

    if (install()) {
        // All arguments pass through unchanged, so the retried reversal keeps the caller's
        // settings.
        reversal(
            transactionUuid, enableReceiptUi, enableUiDismiss, finishTimeOut, listener
        )
    } else {
        // installation failed
        listener.onReversalFailed(ReversalFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
