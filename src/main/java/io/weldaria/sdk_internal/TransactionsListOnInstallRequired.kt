/*
 * Runs an install step and, only when it reports success, fetches a transaction page with every
 * filter passed through unchanged; otherwise the listener gets a status failure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.transactionsListOnInstallRequired(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    customerReferenceNumber: String?,
    listener: GetTransactionPageListener
) {
    if (install()) {
        getTransactionsList(
            page, pageSize, startDate, endDate, customerReferenceNumber, listener
        )
    } else {
        // Carries one NOT_INSTALLED error, and no page request is made on this path.
        listener.onFailure(GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
    }
}
