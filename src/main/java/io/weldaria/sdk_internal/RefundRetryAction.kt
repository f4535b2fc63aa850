/*
 * Replays a refund once login succeeds: it holds every argument of the refund and, when login
 * invokes it as onSuccess, calls base.refund with them again on the same listener.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.RefundListener
import java.util.UUID

/**
 * Action to retry refund after authentication.
 */
internal class RefundRetryAction(
    private val base: WeldaRiaLogicBase,
    private val transactionId: UUID,
    private val amount: Long,
    private val transactionUuid: String,
    private val customerReferenceNumber: String?,
    private val enableReceiptUi: Boolean,
    private val enableUiDismiss: Boolean,
    private val enableEditableRefundAmountUi: Boolean,
    private val enableReversal: Boolean,
    private val finishTimeOut: Long,
    private val adminPin: String?,
    private val listener: RefundListener,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Arguments go by position, so enableReceiptUi and enableUiDismiss must keep the
        // constructor's order here; swapping the two Booleans still compiles.
        base.refund(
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
    }
}
