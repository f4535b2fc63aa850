/*
 * Wraps the given status errors in an InvalidStatus failure and reports it through the listener's
 * onFailure, passing the list on without checking it, even when empty.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

internal fun reportInvalidStatus(
    listener: GetReconcileListener,
    errors: List<StatusCheckError>,
) {
    listener.onFailure(GetDataFailure.InvalidStatus(errors))
}
