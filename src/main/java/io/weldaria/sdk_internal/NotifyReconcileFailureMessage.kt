package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Internal helper function to notify reconciliation failure with message
 */
internal fun notifyReconcileFailureMessage(
    listener: GetReconcileListener,
    serverMessage: String
) {
    // The server message is wrapped as given, with no trimming or fallback text.
    listener.onFailure(GetDataFailure.FailureMessage(serverMessage))
}
