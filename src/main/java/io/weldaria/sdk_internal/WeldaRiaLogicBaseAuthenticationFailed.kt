/*
 * Wraps the given message in an AuthenticationFailed failure and reports it through the listener's
 * onFailure callback.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconcileListener

internal fun reportAuthenticationFailed(
    listener: GetReconcileListener,
    message: String,
) {
    listener.onFailure(GetDataFailure.AuthenticationFailed(message))
}
