/*
 * Requests the same transaction page again with the same arguments;
 * loginThenFetchTransactionListPage calls it only after login succeeds.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.retryTransactionListPage(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime,
    endDate: LocalDateTime,
    listener: GetTransactionPageListener
) {
    getTransactionsList(page, pageSize, startDate, endDate, null, listener)
}
