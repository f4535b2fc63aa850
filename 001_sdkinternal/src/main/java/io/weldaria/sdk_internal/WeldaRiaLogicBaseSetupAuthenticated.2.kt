package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.SetupFailure
import io.weldaria.sdk.utils.listeners.SetupListener

/**
 * Every login outcome is reported through setupListener.
 */
internal suspend fun WeldaRiaLogicBase.setupAuthenticated(
        enableUiDismiss: Boolean, setupListener: SetupListener
) {
        // The leading Long parameter of login is left at its default
        login(
                enableUiDismiss = enableUiDismiss,
                onLoginSuccess = loginStatusHandler(setupListener),
                onStatusCheckFailed = {
                        // On Status Checking Failed
                        setupListener.onSetupFailed(SetupFailure.InvalidStatus(it))
                },
                onLoginFailed = {
                        // On Login Performing Failed
                        if (it.contains("Already")) {
                                // A login failure whose message contains "Already"
                                // (case-sensitive) counts as success, so setup completes instead
                                // of failing.
                                setupListener.onSetupCompleted()
                        } else {
                                // Every other login failure message goes into
                                // AuthenticationFailed.
                                setupListener.onSetupFailed(SetupFailure.AuthenticationFailed(it))
                        }
                }
        )
}
