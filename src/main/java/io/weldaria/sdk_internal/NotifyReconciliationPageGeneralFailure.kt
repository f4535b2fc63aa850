package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

/**
 * Internal helper function to notify reconciliation page general failure
 */
internal fun notifyReconciliationPageGeneralFailure(
    listener: GetReconciliationPageListener
) {
    // Reports failure with no message or status detail attached for the listener.
    listener.onFailure(GetDataFailure.GeneralFailure)
}
