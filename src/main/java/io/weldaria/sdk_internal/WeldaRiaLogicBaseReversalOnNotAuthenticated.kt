/*
 * Logs in first and then retries the reversal through login's callbacks: success runs reversal
 * with the same arguments, a status-check failure becomes InvalidStatus, and a login error becomes
 * AuthenticationFailed.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Parameter order differs from the install-required block, with enableUiDismiss first, so
 * positional calls must match this signature.
 */
internal suspend fun WeldaRiaLogicBase.reversalNotAuthenticatedBlock(
    enableUiDismiss: Boolean,
    transactionUuid: String?,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: ReversalListener
) {

    // the first login parameter keeps its default value
    login(enableUiDismiss = enableUiDismiss,
        onSuccess = {
            reversal(
                transactionUuid, enableReceiptUi, enableUiDismiss, finishTimeOut, listener
            )
        },
        onInvalidStatus = {
            listener.onReversalFailed(ReversalFailure.InvalidStatus(it))
        },
        onError = {
            listener.onReversalFailed(ReversalFailure.AuthenticationFailed(it))
        })


}
