/*
 * Reports a status check rejection during login as a refund failure; RefundNotAuthenticatedAction
 * passes it to login as onInvalidStatus.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.RefundListener

/**
 * Handler for invalid status errors during refund.
 */
internal class RefundInvalidStatusHandler(
    private val listener: RefundListener,
) : suspend (List<StatusCheckError>) -> Unit {
    override suspend fun invoke(status: List<StatusCheckError>) {
        // The list goes through unchanged, even when empty.
        listener.onRefundFailed(RefundFailure.InvalidStatus(status))
    }
}
