package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SessionListener

/** After login: start the session again. */
internal suspend fun WeldaRiaLogicBase.paymentSessionFromLogin(
    sessionId: String,
    finishTimeOut: Long,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    enableUiDismiss: Boolean,
    listener: SessionListener
) {
    // enableUiDismiss comes last here but first in paymentSessionNotAuthenticatedBlock, so check
    // positional arguments carefully.
    paymentSession(
        sessionId,
        finishTimeOut,
        enableReceiptUi,
        enableReversal,
        enableUiDismiss,
        listener
    )
}
