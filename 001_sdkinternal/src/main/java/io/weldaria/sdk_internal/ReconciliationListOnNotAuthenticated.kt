package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import java.time.LocalDateTime

/**
 * Recovery path for a page request rejected as not authenticated. A login failure or an
 * already-active session is reported to the listener as InvalidStatus carrying the returned
 * status.
 */
internal suspend fun WeldaRiaLogicBase.reconciliationListOnNotAuthenticated(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime,
    endDate: LocalDateTime,
    listener: GetReconciliationPageListener
) {
    // Log in again, then repeat the page request once authenticated
    login(
        needScreenControl = true,
        onAuthenticated = {
            getReconciliationListPage(
                page,
                pageSize,
                startDate,
                endDate,
                listener
            )
        },
        onFailure = { status -> listener.onFailure(GetDataFailure.InvalidStatus(status)) },
        onSessionActive = { status -> listener.onFailure(GetDataFailure.InvalidStatus(status)) }
    )
}
