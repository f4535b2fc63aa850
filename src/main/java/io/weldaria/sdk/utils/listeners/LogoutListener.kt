package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.LogoutFailure

/** Receives the result of a logout. */
interface LogoutListener {
    fun onLogoutCompleted()

    fun onLogoutFailed(failure: LogoutFailure)
}
