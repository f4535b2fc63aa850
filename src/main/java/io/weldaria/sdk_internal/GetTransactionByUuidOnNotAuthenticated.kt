package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionListener

/**
 * Success retries the lookup. Status errors reach the listener as InvalidStatus, a login error as
 * AuthenticationFailed.
 */
internal suspend fun WeldaRiaLogicBase.getTransactionByUuidNotAuthenticatedBlock(
    transactionUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetTransactionListener
) {
    login(
        finishTimeOut = 30L,
        enableUiDismiss = true,
        onSuccess = { retryTransactionByUuid(
            transactionUuid,
            enableReceiptUi,
            finishTimeOut,
            listener
        ) },
        onInvalidStatus = { reportInvalidStatus(listener, it) },
        onError = { listener.onFailure(GetDataFailure.AuthenticationFailed(it)) }
    )
}
