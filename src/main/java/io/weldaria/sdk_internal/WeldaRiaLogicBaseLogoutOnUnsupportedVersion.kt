/*
 * Fails a logout with a single UNSUPPORTED_SDK_VERSION status error, switching to the main
 * dispatcher before calling the listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.LogoutFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.LogoutListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logout on an unsupported version — dispatched on the main thread.
 */
internal suspend fun WeldaRiaLogicBase.logoutOnUnsupportedVersion(listener: LogoutListener) {
    withContext(Dispatchers.Main) {
        // The failure list always holds exactly this one error.
        listener.onLogoutFailed(LogoutFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)))
    }
}
