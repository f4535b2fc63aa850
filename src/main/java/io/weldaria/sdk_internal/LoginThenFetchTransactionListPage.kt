package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.loginThenFetchTransactionListPage(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime,
    endDate: LocalDateTime,
    listener: GetTransactionPageListener
) {
    // The page is requested again only on login success, otherwise a failure callback reports to
    // the same listener.
    login(
        enableUiDismiss = true,
        onSuccess = { retryTransactionListPage(page, pageSize, startDate, endDate, listener) },
        onInvalidStatus = { status -> notAuthenticatedFailure(status, listener) },
        onError = { message -> authenticationFailure(message, listener) }
    )
}
