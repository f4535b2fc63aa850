/*
 * Reports a general failure to a transaction-page listener when the object is called like a
 * function.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal class GetPageGeneralFailureNotifier(
    private val listener: GetTransactionPageListener,
) {
    operator fun invoke() {
        listener.onFailure(GetDataFailure.GeneralFailure)
    }
}
