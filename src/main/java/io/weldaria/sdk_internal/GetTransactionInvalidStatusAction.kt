/*
 * Invoking this action hands the stored status-check errors to the GetTransactionListener inside
 * an InvalidStatus failure; the list is passed along as given, even when empty.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionListener

internal class GetTransactionInvalidStatusAction(
    private val listener: GetTransactionListener,
    private val healthCheckErrors: List<StatusCheckError>
) {
    operator fun invoke() {
        listener.onFailure(GetDataFailure.InvalidStatus(healthCheckErrors))
    }
}
