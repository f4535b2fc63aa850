/*
 * Forwards a Bundle, both suspend callbacks and the purchase listener, unchanged and in the same
 * order, to handlePurchaseResponse.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.PurchaseListener

internal suspend fun handlePurchaseBundle(
    bundle: Bundle,
    onNotAuthenticated: suspend () -> Unit,
    onInstallRequired: suspend () -> Unit,
    listener: PurchaseListener,
) {
    handlePurchaseResponse(bundle, onNotAuthenticated, onInstallRequired, listener)
}
