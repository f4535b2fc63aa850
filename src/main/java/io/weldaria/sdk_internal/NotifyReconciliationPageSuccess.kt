package io.weldaria.sdk_internal

import io.weldaria.sdk.data.models.ReconciliationList
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

/**
 * Internal helper function to notify reconciliation page success
 */
internal fun notifyReconciliationPageSuccess(
    listener: GetReconciliationPageListener,
    data: ReconciliationList
) {
    // There is no thread switch, so the listener runs synchronously on the calling thread.
    listener.onSuccess(data)
}
