/*
 * Rejects a reversal outright as an invalid status with UNSUPPORTED_SDK_VERSION, without
 * attempting it.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReversalListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reversalOnUnsupportedVersion(
    listener: ReversalListener
) {

    // Hops to the main dispatcher so the listener is called on the main thread.
    withContext(Dispatchers.Main) {
        listener.onReversalFailed(
            ReversalFailure.InvalidStatus(
                listOf(
                    StatusCheckError.UNSUPPORTED_SDK_VERSION
                )
            )
        )
    }
}
