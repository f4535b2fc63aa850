/*
 * Passes a returned transaction-page bundle to handleTransactionListPageResponse, supplying
 * onInstallRequired as the plugin-update callback, so the same callback handles both cases.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal suspend fun handleTransactionListPage(
    bundle: Bundle,
    listener: GetTransactionPageListener,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit
) {
    handleTransactionListPageResponse(
        listener = listener,
        bundle = bundle,
        onNotAuthenticated = onNotAuthenticated,
        onPluginUpdateRequired = onInstallRequired,
    )
}
