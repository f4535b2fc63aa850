package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Only delegates to handleGetReconcileResponse, passing recon and install through unchanged.
 */
internal suspend fun handleReconciliationBundle(
    listener: GetReconcileListener,
    extras: Bundle,
    recon: suspend () -> Unit,
    install: suspend () -> Unit,
) {

    handleGetReconcileResponse(listener, extras, recon, install)
}
