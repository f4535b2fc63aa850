package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CheckSessionListener

// Runs the install first; on success retries the session request,
// otherwise reports NOT_INSTALLED to the listener.
internal suspend fun WeldaRiaLogicBase.getUserSessionInstallRequiredBlock(listener: CheckSessionListener) {
    if (install()) {
        getUserSession(listener)
    } else {
        // The failure list holds only NOT_INSTALLED, and no session request is made on this path.
        listener.onSessionFailed(
            SessionFailure.InvalidStatus(
                statusCheckErrors = listOf(StatusCheckError.NOT_INSTALLED)
            )
        )
    }
}
