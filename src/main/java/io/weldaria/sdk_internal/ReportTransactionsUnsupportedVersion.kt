/*
 * Wraps UNSUPPORTED_SDK_VERSION in a one-entry InvalidStatus failure for the transaction-page
 * listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reports an unsupported SDK version to the listener on the Main thread.
internal suspend fun getTransactionsListOnUnsupportedVersion(listener: GetTransactionPageListener) {
    // The caller suspends until the listener callback, run on the Main dispatcher, has returned.
    withContext(Dispatchers.Main) {
        listener.onFailure(
            GetDataFailure.InvalidStatus(
                statusCheckErrors = listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
            )
        )
    }
}
