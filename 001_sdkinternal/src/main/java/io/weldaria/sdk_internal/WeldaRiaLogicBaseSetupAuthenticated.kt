package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SetupListener

private suspend fun setupAuthenticated(setupListener: SetupListener) {
    // Reports completion at once; nothing else runs before this callback.
    setupListener.onSetupCompleted()

}
