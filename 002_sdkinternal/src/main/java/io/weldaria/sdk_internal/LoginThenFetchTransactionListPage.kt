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
    // Login is forced; the page is requested again only on success, otherwise a failure callback
    // reports to the same listener.
    login(
        isForced = true,
        onSuccess = { retryTransactionListPage(page, pageSize, startDate, endDate, listener) },
        onNotAuthenticated = { status -> notAuthenticatedFailure(status, listener) },
        onAuthenticationFailed = { message -> authenticationFailure(message, listener) }
    )
}
