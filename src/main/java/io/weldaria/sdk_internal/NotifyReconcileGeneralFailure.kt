package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Internal helper function to notify reconciliation general failure
 */
internal fun notifyReconcileGeneralFailure(
    listener: GetReconcileListener
) {
    // GeneralFailure carries no detail, so the listener cannot learn the cause.
    listener.onFailure(GetDataFailure.GeneralFailure)
}
