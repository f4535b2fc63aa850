/*
 * Adapts a response Bundle to handleGetReconciliationListPageResponse, binding the listener and
 * both recovery actions.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

/**
 * Both suspend actions are passed through unchanged, and nothing runs until the returned lambda
 * receives a Bundle.
 */
internal fun getReconciliationListPageCallback(
    listener: GetReconciliationPageListener,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit,
): suspend (Bundle) -> Unit = { responseBundle ->
    handleGetReconciliationListPageResponse(
        listener,
        responseBundle,
        onNotAuthenticated,
        onInstallRequired,
    )
}
