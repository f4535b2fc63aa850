/*
 * Handles a transaction page request that needs installation first: it awaits install() and, if
 * that returns true, repeats the page lookup with the same arguments, handing the listener on.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener
import java.time.LocalDateTime

internal suspend fun WeldaRiaLogicBase.getTransactionsListInstallRequiredBlock(
    page: Int,
    pageSize: Int,
    startDate: LocalDateTime?,
    endDate: LocalDateTime?,
    customerReferenceNumber: String?,
    listener: GetTransactionPageListener,
) =
    if (install()) {
        getTransactionsList(
            page,
            pageSize,
            startDate,
            endDate,
            customerReferenceNumber,
            listener
        )
    } else {
        // No retry follows a false install(); the listener gets a single InvalidStatus holding
        // NOT_INSTALLED.
        listener.onFailure(
            GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))
        )
    }
