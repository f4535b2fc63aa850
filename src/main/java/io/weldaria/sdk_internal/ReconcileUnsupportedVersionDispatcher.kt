/*
 * Suspends the caller until a fresh unsupported-version reporter has finished running inside the
 * main-dispatcher context.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.ReconcileListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReconcileUnsupportedVersionDispatcher(
    private val listener: ReconcileListener,
) {
    suspend operator fun invoke() {
        // Report the failure on the main thread
        withContext(Dispatchers.Main) {
            ReconcileUnsupportedVersionReporter(listener)()
        }
    }
}
