package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.SetupFailure

/** Receives the result of setup. */
interface SetupListener {
    fun onSetupCompleted()

    fun onSetupFailed(failure: SetupFailure)
}
