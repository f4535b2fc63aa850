/*
 * Forwards each reversal response Bundle to handleReverseResponse, along with the two suspend
 * callbacks and the listener given at construction, which are reused unchanged on every call.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.ReversalListener

/**
 * Handler for reverse transaction response.
 */
internal class ReversalResponseHandler(
    private val onNotAuthenticated: suspend () -> Unit,
    private val onInstallRequired: suspend () -> Unit,
    private val listener: ReversalListener,
) : suspend (Bundle) -> Unit {
    override suspend fun invoke(bundle: Bundle) {
        handleReverseResponse(bundle, onNotAuthenticated, onInstallRequired, listener)
    }
}
