/*
 * Reports an unsupported SDK version to the refund listener on the main thread.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.RefundListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Action to handle unsupported SDK version during refund.
 */
internal class RefundUnsupportedVersionAction(
    private val listener: RefundListener,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // withContext runs the handler as its block on Dispatchers.Main and suspends until the
        // listener returns.
        withContext(Dispatchers.Main, RefundUnsupportedVersionHandler(listener))
    }
}
