/*
 * Repeats a transaction page request after a silent login, forwarding every filter the caller gave
 * except approval.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

/**
 * Arguments are named from isReconciled onward because getTransactionsList takes isApproved
 * between isReconciled and listener.
 */
internal suspend fun WeldaRiaLogicBase.transactionsListOnNotAuthenticatedRetry(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    customerReferenceNumber: String?,
    isReconciled: Boolean?,
    listener: GetTransactionPageListener
) {
    // isApproved is left at its default value
    getTransactionsList(
        page, pageSize, startDate, endDate, customerReferenceNumber, isReconciled = isReconciled, listener = listener
    )
}
