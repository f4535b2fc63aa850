/*
 * Passes the listener to unsupportedVersionFailure on the main dispatcher, from any coroutine
 * context.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WeldaRiaLogicBase.onUnsupportedVersion(listener: GetTransactionPageListener) {
    // The caller suspends until unsupportedVersionFailure returns on the main thread.
    withContext(Dispatchers.Main) {
        unsupportedVersionFailure(listener)
    }
}
