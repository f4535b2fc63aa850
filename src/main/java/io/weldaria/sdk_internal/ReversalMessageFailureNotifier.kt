/*
 * Passes the server message given at construction to a reversal listener as a failure when the
 * object is invoked.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.listeners.ReversalListener

internal class ReversalMessageFailureNotifier(
    private val listener: ReversalListener,
    private val serverMessage: String,
) {
    operator fun invoke() {
        listener.onReversalFailed(ReversalFailure.FailureMessage(serverMessage))
    }
}
