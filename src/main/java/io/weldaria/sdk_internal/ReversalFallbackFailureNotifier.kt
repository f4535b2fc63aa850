/*
 * Reports a general reversal failure to a reversal listener when called, with the same result as
 * ReversalGeneralFailureNotifier.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.listeners.ReversalListener

internal class ReversalFallbackFailureNotifier(
    private val listener: ReversalListener,
) {
    operator fun invoke() {
        listener.onReversalFailed(ReversalFailure.GeneralFailure)
    }
}
