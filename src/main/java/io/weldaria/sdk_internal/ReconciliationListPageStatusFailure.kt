/*
 * Builds the handler for a failed status check on a reconciliation page request.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

/**
 * The status list goes to the listener as-is inside InvalidStatus, even when it is empty.
 */
internal fun reconciliationListPageStatusFailure(listener: GetReconciliationPageListener): suspend (List<StatusCheckError>) -> Unit = { status ->
    listener.onFailure(
        GetDataFailure.InvalidStatus(
            status,
        ),
    )
}
