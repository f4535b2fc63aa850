package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.RefundListener
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * Action to handle not authenticated state during refund.
 */
internal class RefundNotAuthenticatedAction(
    private val base: WeldaRiaLogicBase,
    private val enableUiDismiss: Boolean,
    private val transactionId: UUID,
    private val amount: Long,
    private val transactionUuid: String,
    private val customerReferenceNumber: String?,
    private val enableReceiptUi: Boolean,
    private val enableEditableRefundAmountUi: Boolean,
    private val enableReversal: Boolean,
    private val finishTimeOut: Long,
    private val adminPin: String?,
    private val listener: RefundListener,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Positional arguments follow RefundRetryAction's constructor order, not this class's,
        // where enableUiDismiss comes second. Several neighbours are Booleans, so a swap still
        // compiles.
        val refundAction = RefundRetryAction(
            base, transactionId, amount, transactionUuid,
            customerReferenceNumber, enableReceiptUi, enableUiDismiss,
            enableEditableRefundAmountUi, enableReversal, finishTimeOut,
            adminPin, listener
        )
        // The refund only runs again if login reaches onSuccess. The other two outcomes end
        // the refund through this same listener.
        val invalidStatusHandler = RefundInvalidStatusHandler(listener)
        val authFailedHandler = RefundAuthFailedHandler(listener)
        
        // The first login parameter is left at its default.
        base.login(
            enableUiDismiss = enableUiDismiss,
            onSuccess = refundAction,
            onInvalidStatus = invalidStatusHandler,
            onError = authFailedHandler
        )
    }
}
