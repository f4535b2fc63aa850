package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

// Logs in with the install check enabled, then fetches a page of transaction history.
// Invalid status and authentication failures are passed straight to the listener.
internal suspend fun WeldaRiaLogicBase.getTransactionsAfterAuthentication(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime,
    endDate: LocalDateTime,
    customerReferenceNumber: String,
    listener: GetTransactionPageListener
) = login(
    checkInstall = true,
    action = getTransactionsOnLogin(
        page = page,
        pageSize = pageSize,
        startDate = startDate,
        endDate = endDate,
        customerReferenceNumber = customerReferenceNumber,
        listener = listener
    ),
    onInvalidStatus = { errors ->
        listener.onFailure(GetDataFailure.InvalidStatus(statusCheckErrors = errors))
    },
    onAuthenticationFailed = { errorMessage ->
        listener.onFailure(GetDataFailure.AuthenticationFailed(message = errorMessage))
    }
)
