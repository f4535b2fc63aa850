package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

/**
 * Only reorders arguments: handleTransactionListPageResponse (ResultHandling.kt) takes the listener
 * before the bundle, and hands them on to handleTransactionListPageResponseBody bundle first, as here.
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
