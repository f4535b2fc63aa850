/*
 * Logs in first, then starts the payment session with the same arguments, but only when login
 * succeeds.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SessionListener
import java.util.UUID

internal suspend fun WeldaRiaLogicBase.paymentSessionOnNotAuthenticated(
    enableUiDismiss: Boolean,
    sessionId: String,
    requestId: UUID,
    finishTimeOut: Long,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    listener: SessionListener
) {
    // enableUiDismiss sets both login's animationDismiss and the resumed session's flag. Login
    // failure and cancellation reach the caller's listener through handlers built from it, so
    // paymentSession never runs on those paths.
    login(
        animationDismiss = enableUiDismiss,
        onLoginSuccess = {
            paymentSession(
                sessionId = sessionId,
                requestId = requestId,
                finishTimeOut = finishTimeOut,
                enableReceiptUi = enableReceiptUi,
                enableReversal = enableReversal,
                enableUiDismiss = enableUiDismiss,
                listener = listener
            )
        },
        onLoginFailure = loginFailureHandler(listener),
        onLoginCancelled = loginCancelHandler(listener)
    )
}
