package io.weldaria.sdk_internal

import android.os.Bundle

import io.weldaria.sdk.utils.listeners.ReconcileListener

/**
 * Handles the reconcile response bundle.
 * It processes the response and determines next steps based on the result.
 *
 * @param onNotAuthenticated Callback for handling unauthenticated state
 * @param onInstallRequired Callback for handling required installation state
 * @param listener Callback interface for reconcile events
 */
internal fun reconcileCallback(
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit,
    listener: ReconcileListener
): suspend (Bundle) -> Unit = {
    handleReconcileResponse(it, onNotAuthenticated, onInstallRequired, listener)
}
