/*
 * Wraps a server-supplied message so that invoking the action reports it to the
 * GetTransactionListener as a FailureMessage failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionListener

internal class GetTransactionFailureMessageAction(
    private val listener: GetTransactionListener,
    private val serverMessage: String
) {
    operator fun invoke() {
        listener.onFailure(GetDataFailure.FailureMessage(serverMessage))
    }
}
