/*
 * Logs in silently and, on success, retries the transaction page request through
 * transactionsListOnNotAuthenticatedRetry, which drops the approval filter.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

/**
 * Login status and error outcomes reach the listener through helpers built from it, and no retry
 * happens on those paths.
 */
internal suspend fun WeldaRiaLogicBase.transactionsListOnNotAuthenticated(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    customerReferenceNumber: String?,
    isReconciled: Boolean?,
    listener: GetTransactionPageListener
) {
    // the login timeout is left at its default value
    login(
        silentLogin = true,
        onSuccess = {
            transactionsListOnNotAuthenticatedRetry(
                page, pageSize, startDate, endDate, customerReferenceNumber, isReconciled, listener
            )
        },
        onInvalidStatus = notAuthenticatedInvalidStatus(listener),
        onError = notAuthenticatedError(listener)
    )
}
