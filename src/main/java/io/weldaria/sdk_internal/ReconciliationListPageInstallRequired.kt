/*
 * Retries a reconciliation page request after an install attempt, or reports NOT_INSTALLED to the
 * listener instead.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.getReconciliationListPageInstallRequiredBlock(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    listener: GetReconciliationPageListener,
) {
    // Only a true install() result leads to a retry, which reuses the same page, size and date
    // bounds.
    if (install()) {
        getReconciliationListPage(page, pageSize, startDate, endDate, listener)
    } else {
        listener.onFailure(
            GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)),
        )
    }
}
