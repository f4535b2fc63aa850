package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.SessionListener

/** Reports a NOT_INSTALLED status failure to the listener. */
internal fun WeldaRiaLogicBase.notifyNotInstalled(listener: SessionListener) {
    // Wrapped as a one-item InvalidStatus, the same shape other status failures use.
    listener.onSessionFailed(SessionFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
}
