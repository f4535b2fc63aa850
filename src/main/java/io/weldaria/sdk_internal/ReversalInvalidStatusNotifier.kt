/*
 * Reports an invalid status, with the status-check errors given at construction, to a reversal
 * listener when called.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.ReversalListener

internal class ReversalInvalidStatusNotifier(
    private val listener: ReversalListener,
    private val healthCheckErrors: List<StatusCheckError>,
) {
    operator fun invoke() {
        listener.onReversalFailed(ReversalFailure.InvalidStatus(healthCheckErrors))
    }
}
