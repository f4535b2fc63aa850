package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetTransactionListener

internal suspend fun handleTransactionByUuidBundle(
    bundle: Bundle,
    listener: GetTransactionListener,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit
) {
    // The response handler takes the listener before the bundle, so argument order differs.
    handleGetTransactionByUuidResponse(listener, bundle, onNotAuthenticated, onInstallRequired)
}
