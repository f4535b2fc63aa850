/*
 * Reports an AuthenticationFailed purchase failure carrying the given message, on the caller's
 * coroutine context.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.listeners.PurchaseListener

internal suspend fun reportAuthenticationFailed(
    listener: PurchaseListener,
    message: String
) {
    listener.onPurchaseFailed(
        PurchaseFailure.AuthenticationFailed(message)
    )

}
