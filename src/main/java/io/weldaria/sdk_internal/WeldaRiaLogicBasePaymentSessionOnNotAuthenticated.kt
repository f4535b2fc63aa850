package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SessionListener

/**
 * Session requires auth. Triggers [login] with its default timeout, then restarts the session;
 * login failures go to the listener.
 */
internal suspend fun WeldaRiaLogicBase.paymentSessionNotAuthenticatedBlock(
    enableUiDismiss: Boolean,
    sessionId: String,
    finishTimeOut: Long,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    listener: SessionListener
) {
    // Only enableUiDismiss goes to login. The other settings are captured in onSuccess, so the
    // restarted session reuses this request's values and the same listener.
    login(
        enableUiDismiss = enableUiDismiss,
        onSuccess = {
            paymentSessionFromLogin(
                sessionId,
                finishTimeOut,
                enableReceiptUi,
                enableReversal,
                enableUiDismiss,
                listener
            )
        },
        onInvalidStatus = { reportInvalidStatus(listener, it) },
        onError = { reportAuthFailed(listener, it) }
    )
}
