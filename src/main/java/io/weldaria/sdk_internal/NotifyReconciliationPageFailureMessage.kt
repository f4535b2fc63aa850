package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

/**
 * Internal helper function to notify reconciliation page failure with message
 */
internal fun notifyReconciliationPageFailureMessage(
    listener: GetReconciliationPageListener,
    serverMessage: String
) {
    // serverMessage is wrapped as given, with no trimming, default text or length check applied.
    listener.onFailure(GetDataFailure.FailureMessage(serverMessage))
}
