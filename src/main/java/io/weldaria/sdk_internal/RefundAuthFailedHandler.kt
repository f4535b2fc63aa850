/*
 * Reports a login error to the refund listener: RefundNotAuthenticatedAction passes it to login as
 * onError, and each call wraps the message as AuthenticationFailed.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.listeners.RefundListener

/**
 * Handler for authentication failures during refund.
 */
internal class RefundAuthFailedHandler(
    private val listener: RefundListener,
) : suspend (String) -> Unit {
    override suspend fun invoke(message: String) {
        listener.onRefundFailed(RefundFailure.AuthenticationFailed(message))
    }
}
