/*
 * Reports a session failure to the listener whose status list holds a single
 * UNSUPPORTED_SDK_VERSION error.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.SessionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyUnsupportedVersion(listener: SessionListener) {
    // The listener is called on the main thread
    withContext(Dispatchers.Main) {
        // Because withContext suspends, the caller resumes only after onSessionFailed has returned
        // on the main dispatcher.
        listener.onSessionFailed(
            SessionFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION))
        )
    }
}
