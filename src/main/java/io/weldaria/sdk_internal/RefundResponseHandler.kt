/*
 * Makes refund response handling usable as a suspend function taking a Bundle, forwarding each
 * bundle and the stored callbacks to handleRefundResponse.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.listeners.RefundListener

internal class RefundResponseHandler(
    private val onNotAuthenticated: suspend () -> Unit,
    private val onInstallRequired: suspend () -> Unit,
    private val listener: RefundListener,
) : suspend (Bundle) -> Unit {
    override suspend operator fun invoke(bundle: Bundle) {
        handleRefundResponse(bundle, onNotAuthenticated, onInstallRequired, listener)
    }
}
