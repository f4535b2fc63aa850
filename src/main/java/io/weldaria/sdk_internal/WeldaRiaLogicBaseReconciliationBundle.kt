package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Only delegates to handleGetReconcileResponse, passing both blocks through unchanged.
 */
internal fun getReconciliationByUuidCallback(
    listener: GetReconcileListener,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit,
): suspend (Bundle) -> Unit = {

    handleGetReconcileResponse(listener, it, onNotAuthenticated, onInstallRequired)
}
