package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import java.time.LocalDateTime

/**
 * Recovery path for a page request rejected as not authenticated. A login status failure is
 * reported to the listener as InvalidStatus carrying the returned status, a login error as
 * AuthenticationFailed.
 */
internal suspend fun WeldaRiaLogicBase.getReconciliationListPageNotAuthenticatedBlock(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    listener: GetReconciliationPageListener
) {
    // Log in again, then repeat the page request once authenticated
    login(
        enableUiDismiss = true,
        onSuccess = {
            getReconciliationListPage(
                page,
                pageSize,
                startDate,
                endDate,
                listener
            )
        },
        onInvalidStatus = { status -> listener.onFailure(GetDataFailure.InvalidStatus(status)) },
        onError = reconciliationListPageAuthFailure(listener)
    )
}
