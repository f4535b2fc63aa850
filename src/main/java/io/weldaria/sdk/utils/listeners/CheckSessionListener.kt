package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.SessionInfo
import io.weldaria.sdk.utils.enums.SessionFailure

/** Receives the state of the plugin's user session. */
interface CheckSessionListener {
    fun getSessionInfo(sessionInfo: SessionInfo)

    fun onSessionBusy(message: String)

    fun onSessionFree()

    fun onSessionFailed(failure: SessionFailure)
}
