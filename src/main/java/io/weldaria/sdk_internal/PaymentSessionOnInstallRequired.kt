/*
 * Runs an install step and, only if it succeeds, starts a payment session with the given options
 * unchanged; otherwise the listener gets a session failure naming NOT_INSTALLED.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.SessionListener

internal suspend fun WeldaRiaLogicBase.paymentSessionOnInstallRequired(
    sessionId: String,
    finishTimeOut: Long,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    enableUiDismiss: Boolean,
    listener: SessionListener
) {
    if (install()) {
        paymentSession(
            sessionId,
            finishTimeOut,
            enableReceiptUi,
            enableReversal,
            enableUiDismiss,
            listener
        )
    } else {
        // No session starts on this path, so this failure is the listener's only signal from here.
        listener.onSessionFailed(SessionFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
