package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.RefundListener
import java.util.UUID

// Installs first and retries the refund; reports NOT_INSTALLED if installation fails.
internal suspend fun WeldaRiaLogicBase.refundInstallRequiredBlock(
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
) =
    if (install()) refund(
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
    else listener.onRefundFailed(RefundFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)))
