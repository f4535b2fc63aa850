/*
 * Defers a reconciliation page request for the not-authenticated case.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import java.time.LocalDateTime

/**
 * The returned lambda captures all arguments and calls getReconciliationListPage on base only when
 * it is invoked.
 */
internal fun reconciliationListPageNotAuthenticated(
    base: WeldaRiaLogicBase,
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime,
    endDate: LocalDateTime,
    listener: GetReconciliationPageListener,
): suspend () -> Unit = {
    base.getReconciliationListPage(page, pageSize, startDate, endDate, listener)
}
