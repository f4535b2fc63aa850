package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.CheckSessionListener

// Hands the received bundle to the check-session response handler.
internal suspend fun handleSessionBundle(bundle: Bundle, listener: CheckSessionListener) {
    // Suspends until the response handler finishes; adds nothing of its own.
    handleCheckSessionResponse(bundle, listener)
}
