/*
 * Builds a response callback for a transaction lookup that binds the listener and both recovery
 * handlers, leaving only the Bundle to supply.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetTransactionListener

internal fun getTransactionByUuidCallback(
    listener: GetTransactionListener,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit
): suspend (Bundle) -> Unit = {
    handleGetTransactionByUuidResponse(listener, it, onNotAuthenticated, onInstallRequired)
}
