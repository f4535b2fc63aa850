/*
 * Repeats the transaction page lookup by passing every argument unchanged to getTransactionsList,
 * with no login step before it.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.getTransactionsListOnNotAuthenticated(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    customerReferenceNumber: String?,
    listener: GetTransactionPageListener,
) = getTransactionsList(
    page, pageSize, startDate, endDate, customerReferenceNumber, listener
)
