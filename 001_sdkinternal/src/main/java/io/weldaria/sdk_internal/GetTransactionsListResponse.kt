package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

/**
 * Only reorders arguments: handleTransactionListPageResponse takes the listener before the bundle.
 */
internal suspend fun getTransactionsListResponse(
    bundle: Bundle,
    listener: GetTransactionPageListener,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit
) = handleTransactionListPageResponse(
    listener,
    bundle,
    onNotAuthenticated,
    onInstallRequired
)
