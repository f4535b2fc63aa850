/*
 * Fetches a transaction list page only when install() returns true; otherwise the listener
 * receives an InvalidStatus failure that lists only NOT_INSTALLED.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.fetchTransactionListPageIfInstalled(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime,
    endDate: LocalDateTime,
    listener: GetTransactionPageListener
) {
    // getTransactionsList is reached only after install() succeeds.
    if (install()) {
        getTransactionsList(page, pageSize, startDate, endDate, null, listener)
    } else {
        listener.onFailure(GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
