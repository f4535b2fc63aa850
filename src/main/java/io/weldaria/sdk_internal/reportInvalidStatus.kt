/*
 * Passes the given status error list to the listener as is, wrapped in an InvalidStatus purchase
 * failure, on the caller's context.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener

internal suspend fun reportInvalidStatus(
    listener: PurchaseListener,
    status: List<StatusCheckError>
) {
    listener.onPurchaseFailed(
        PurchaseFailure.InvalidStatus(status)
    )

}
