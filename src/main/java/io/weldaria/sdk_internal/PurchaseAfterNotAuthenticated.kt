package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.PurchaseListener

import java.util.UUID

/**
 * Handles the login flow when user is not authenticated during purchase.
 * It performs the login operation, using the default login timeout, and retries the purchase once login completes.
 * 
 * @param base The base instance for accessing core SDK functionality
 * @param enableUiDismiss Whether to enable UI dismiss functionality
 * @param transactionId Unique identifier for this transaction
 * @param amount Transaction amount
 * @param customerReferenceNumber Customer reference for the transaction
 * @param enableReceiptUi Whether to show receipt UI screen
 * @param enableReversal Whether to enable transaction reversal support
 * @param finishTimeOut Timeout for purchase completion
 * @param listener Callback interface for purchase events
 */
internal suspend fun purchaseNotAuthenticatedBlock(
    base: WeldaRiaLogicBase,
    enableUiDismiss: Boolean,
    transactionId: UUID?,
    amount: Long,
    customerReferenceNumber: String?,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    finishTimeOut: Long,
    listener: PurchaseListener
) = base.login(
    enableUiDismiss = enableUiDismiss,
    onSuccess = {
        base.purchase(
            transactionId = transactionId,
            amount = amount,
            customerReferenceNumber = customerReferenceNumber,
            enableReceiptUi = enableReceiptUi,
            enableReversal = enableReversal,
            enableUiDismiss = enableUiDismiss,
            finishTimeOut = finishTimeOut,
            listener = listener
        )
    },
    onInvalidStatus = {
        reportInvalidStatus(listener, it)
    },
    onError = {
        reportAuthenticationFailed(listener, it)
    }
)
