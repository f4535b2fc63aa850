/*
 * Invoking this action reports a GeneralFailure, which carries no detail, to the
 * GetTransactionListener given at construction.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionListener

internal class GetTransactionGeneralFailureAction(private val listener: GetTransactionListener) {
    operator fun invoke() {
        listener.onFailure(GetDataFailure.GeneralFailure)
    }
}
