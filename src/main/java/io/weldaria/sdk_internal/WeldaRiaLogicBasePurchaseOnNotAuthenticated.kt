/*
 * Logs in first and, only on success, calls purchase again with the same request id, amount,
 * reference and flags, so a purchase attempted while not authenticated carries on after login.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID

internal suspend fun WeldaRiaLogicBase.purchaseOnNotAuthenticated(
    enableUiDismiss: Boolean,
    requestId: UUID,
    amount: Long,
    customerReferenceNumber: String,
    finishTimeOut: Long,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    listener: PurchaseListener
) {
    // Status errors and login errors go to reports on the same listener, and enableUiDismiss
    // is passed on to login.
    login(
        enableUiDismiss = enableUiDismiss,
        onSuccess = {
            purchase(
                transactionId = requestId,
                amount = amount,
                customerReferenceNumber = customerReferenceNumber,
                finishTimeOut = finishTimeOut,
                enableReceiptUi = enableReceiptUi,
                enableReversal = enableReversal,
                enableUiDismiss = enableUiDismiss,
                listener = listener
            )
        },
        onInvalidStatus = { reportInvalidStatus(listener, it) },
        onError = { reportAuthenticationFailed(listener, it) }
    )
}
