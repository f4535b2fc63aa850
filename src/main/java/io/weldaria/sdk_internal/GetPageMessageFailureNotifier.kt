/*
 * Forwards a server-supplied message to a transaction-page listener as a failure when the object
 * is invoked.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal class GetPageMessageFailureNotifier(
    private val listener: GetTransactionPageListener,
    private val serverMessage: String,
) {
    operator fun invoke() {
        listener.onFailure(GetDataFailure.FailureMessage(serverMessage))
    }
}
