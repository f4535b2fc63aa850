/*
 * Completes setup by logging in and mapping login's outcomes onto the SetupListener: success
 * completes setup, a status-check failure becomes InvalidStatus, and a login error becomes
 * AuthenticationFailed.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.listeners.SetupListener

/**
 * Called only from login's success callback.
 */
private suspend fun loginStatusHandler(setupListener: SetupListener) {
    setupListener.onSetupCompleted()

}

internal suspend fun WeldaRiaLogicBase.setupAuthenticatedBlock(
        enableUiDismiss: Boolean, setupListener: SetupListener
) {
        // The leading Long parameter of login is left at its default
        login(
                enableUiDismiss = enableUiDismiss,
                onSuccess = { loginStatusHandler(setupListener) },
                onInvalidStatus = {
                        // On Status Checking Failed
                        setupListener.onSetupFailed(SetupFailure.InvalidStatus(it))
                },
                onError = {
                        // On Login Performing Failed
                        if (it.contains("Already")) {
                                // An error message containing "Already" (case-sensitive) counts as
                                // completed setup, so this branch reports success instead of
                                // failure.
                                setupListener.onSetupCompleted()
                        } else {
                                setupListener.onSetupFailed(SetupFailure.AuthenticationFailed(it))
                        }
                }
        )
}
