package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.SessionListener

/** Hands a session response bundle to the shared result handling. */
internal suspend fun WeldaRiaLogicBase.onPaymentSessionResponse(
    response: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit,
    listener: SessionListener,
) {
    // Both callbacks pass through unchanged, and handleSessionResponse decides which of them, if
    // either, runs.
    handleSessionResponse(response, onNotAuthenticated, onInstallRequired, listener)
}
