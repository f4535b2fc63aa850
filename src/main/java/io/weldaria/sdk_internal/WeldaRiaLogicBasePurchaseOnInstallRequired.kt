/*
 * Handles a purchase that needs installation first. It awaits install() and, on a true result,
 * calls purchase again with every argument unchanged. On a false result the listener gets a single
 * failure and no purchase starts.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID

internal suspend fun WeldaRiaLogicBase.purchaseOnInstallRequired(
    requestId: UUID,
    amount: Long,
    customerReferenceNumber: String,
    finishTimeOut: Long,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    enableUiDismiss: Boolean,
    listener: PurchaseListener
) {
    // install() suspends this coroutine, and only its Boolean result chooses the branch.
    if (install()) {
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
    } else {
        // The failure is InvalidStatus holding a one-item list with just NOT_INSTALLED.
        listener.onPurchaseFailed(
            PurchaseFailure.InvalidStatus(
                listOf(
                    StatusCheckError.NOT_INSTALLED
                )
            )
        )
    }
}
