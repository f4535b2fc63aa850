/*
 * Recovers a refund blocked by a missing login by running login first and, only when it succeeds,
 * calling refund again with every original argument. Status errors and login errors go to the same
 * listener through RefundInvalidStatusHandler and RefundAuthFailedHandler, so the caller always
 * hears back on one listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.RefundListener
import java.util.UUID

// Logs in with the default first login argument, then retries the refund.
internal suspend fun WeldaRiaLogicBase.refundNotAuthenticatedBlock(
    transactionId: UUID?,
    amount: Long,
    transactionUuid: String?,
    customerReferenceNumber: String?,
    enableReceiptUi: Boolean,
    enableUiDismiss: Boolean,
    enableEditableRefundAmountUi: Boolean,
    enableReversal: Boolean,
    finishTimeOut: Long,
    adminPin: String?,
    listener: RefundListener
) {
    // Of the refund options, only enableUiDismiss reaches login. The retried refund reuses the
    // same transactionId and amount rather than starting a new request.
    login(
        enableUiDismiss = enableUiDismiss,
        onSuccess = {
            refund(
                transactionId,
                amount,
                transactionUuid,
                customerReferenceNumber,
                enableReceiptUi,
                enableUiDismiss,
                enableEditableRefundAmountUi,
                enableReversal,
                finishTimeOut,
                adminPin,
                listener
            )
        },
        onInvalidStatus = RefundInvalidStatusHandler(listener),
        onError = RefundAuthFailedHandler(listener)
    )
}
