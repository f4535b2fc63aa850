package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.listeners.SessionListener

/** Reports an authentication failure to the listener. */
internal suspend fun WeldaRiaLogicBase.reportAuthFailed(
    listener: SessionListener,
    message: String
) {
    // The message is forwarded unchanged as the failure detail.
    listener.onSessionFailed(SessionFailure.AuthenticationFailed(message))
}
