/*
 * Reports an unsupported SDK version; RefundUnsupportedVersionAction runs it as a withContext
 * block, so the scope argument goes unused.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.RefundListener
import kotlinx.coroutines.CoroutineScope

/**
 * Handler for unsupported version during refund.
 */
internal class RefundUnsupportedVersionHandler(
    private val listener: RefundListener,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Same InvalidStatus type as RefundInvalidStatusHandler; only the lone
        // UNSUPPORTED_SDK_VERSION entry marks this case.
        listener.onRefundFailed(RefundFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)))
    }
}
