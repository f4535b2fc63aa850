/*
 * Calls install first and starts the purchase with the same arguments only if install returns
 * true. Otherwise no purchase is attempted, and the listener gets an InvalidStatus failure listing
 * NOT_INSTALLED.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener
import java.util.UUID

internal suspend fun WeldaRiaLogicBase.purchaseInstallRequiredBlock(
    transactionId: UUID?,
    amount: Long,
    customerReferenceNumber: String?,
    enableReceiptUi: Boolean,
    enableReversal: Boolean,
    enableUiDismiss: Boolean,
    finishTimeOut: Long,
    listener: PurchaseListener,
) {
    if (install()) {
        purchase(transactionId, amount, customerReferenceNumber, enableReceiptUi, enableReversal, enableUiDismiss, finishTimeOut, listener)
    } else {
        // Here the listener is called directly on the current coroutine context, with no switch to
        // Main.
        listener.onPurchaseFailed(
            PurchaseFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED))
        )
    }
}
