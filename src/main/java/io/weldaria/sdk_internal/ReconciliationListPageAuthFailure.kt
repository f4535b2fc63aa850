/*
 * Builds the handler that turns an authentication failure message into the listener's
 * AuthenticationFailed failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

internal fun reconciliationListPageAuthFailure(listener: GetReconciliationPageListener): suspend (String) -> Unit = { message ->
    listener.onFailure(GetDataFailure.AuthenticationFailed(message))
}
