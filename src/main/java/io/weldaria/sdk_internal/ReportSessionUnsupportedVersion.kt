/*
 * Builds a session failure for an unsupported SDK version and hands it to the listener on the
 * caller's thread, without suspending.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SessionFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.CheckSessionListener

// Reports an unsupported SDK version to the listener.
internal fun getUserSessionOnUnsupportedVersion(listener: CheckSessionListener) {
    // The failure carries a single-entry error list.
    listener.onSessionFailed(
        SessionFailure.InvalidStatus(
            statusCheckErrors = listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
        )
    )
}
