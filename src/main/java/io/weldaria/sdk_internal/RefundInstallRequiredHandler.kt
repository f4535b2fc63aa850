/*
 * Runs the install step from the shared base logic and, when it returns true, reissues the refund
 * with every stored argument. When it returns false, the listener instead gets an invalid-status
 * refund failure that lists only NOT_INSTALLED.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.RefundListener
import java.util.UUID

internal class RefundInstallRequiredHandler(
    private val base: WeldaRiaLogicBase,
    private val transactionId: UUID,
    private val amount: Long,
    private val transactionUuid: String?,
    private val customerReferenceNumber: String?,
    private val enableReceiptUi: Boolean,
    private val enableUiDismiss: Boolean,
    private val enableEditableRefundAmountUi: Boolean,
    private val enableReversal: Boolean,
    private val finishTimeOut: Long,
    private val adminPin: String,
    private val listener: RefundListener,
) {
    suspend operator fun invoke() {
        // Retry the refund once the install has succeeded
        if (base.install()) {
            // Arguments are positional, so their order must match base.refund's parameters; the
            // four adjacent Booleans would still compile if two were swapped.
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
                listener,
            )
        } else {
            listener.onRefundFailed(
                RefundFailure.InvalidStatus(
                    listOf(StatusCheckError.NOT_INSTALLED),
                ),
            )
        }
    }
}
