package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

/**
 * Retries the same page request with unchanged arguments; no install step comes first.
 */
internal fun reconciliationListPageNotAuthenticated(
    base: WeldaRiaLogicBase,
    page: Int,
    pageSize: Int,
    startDate: java.time.LocalDateTime,
    endDate: java.time.LocalDateTime,
    listener: GetReconciliationPageListener,
): suspend () -> Unit = {
    base.getReconciliationListPage(page, pageSize, startDate, endDate, listener)
}
