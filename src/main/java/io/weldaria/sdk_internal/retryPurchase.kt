/*
 * Calls purchase again, passing every argument through unchanged.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID

/**
 * Unlike purchaseInstallRequiredBlock, transactionId and customerReferenceNumber are non-null
 * here, so a retry always supplies both.
 */
internal suspend fun WeldaRiaLogicBase.retryPurchase(
    transactionId: UUID,
    amount: Long,
    customerReferenceNumber: String,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    enableUiDismiss: Boolean,
    finishTimeOut: Long,
    listener: PurchaseListener,
) {
    purchase(transactionId, amount, customerReferenceNumber, enableReceiptUi, enableReversal, enableUiDismiss, finishTimeOut, listener)
}
