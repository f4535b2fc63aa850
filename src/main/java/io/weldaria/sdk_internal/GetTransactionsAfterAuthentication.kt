package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

// Logs in, then fetches the same page of transaction history again.
// Invalid status and authentication failures are passed straight to the listener.
internal suspend fun WeldaRiaLogicBase.getTransactionsListNotAuthenticatedBlock(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    customerReferenceNumber: String?,
    listener: GetTransactionPageListener
) = login(
    enableUiDismiss = true,
    onSuccess = { getTransactionsListOnNotAuthenticated(
        page = page,
        pageSize = pageSize,
        startDate = startDate,
        endDate = endDate,
        customerReferenceNumber = customerReferenceNumber,
        listener = listener
    ) },
    onInvalidStatus = { errors ->
        listener.onFailure(GetDataFailure.InvalidStatus(statusCheckErrors = errors))
    },
    onError = { errorMessage ->
        listener.onFailure(GetDataFailure.AuthenticationFailed(message = errorMessage))
    }
)
