/*
 * Turns a purchase result Bundle into exactly one outcome: an approval or failure on the listener,
 * or one of the two suspend callbacks for an expired session or a required plugin update. Keys are
 * tested in a fixed priority order and the first match returns, so a reversed cancellation wins
 * over success, and any receipts win over later flags and server messages.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.PurchaseListener

internal suspend fun handlePurchaseResponseBody(
    bundle: Bundle,
    listener: PurchaseListener,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) {
    val isSucceed = bundle.getBoolean("isSucceed", false)
    val receiptResult = bundle.getTransactionReceiptsData()
    val isNewTransaction = bundle.getBoolean("isNewTransaction", true)

    // Cancelled
    val isCancelledWithReverse = bundle.getBoolean("isCancelledWithReverse", false)

    // transaction object works same for both failure and approval cases
    val transactionData = TransactionData(receiptResult, isNewTransaction)

    // Checked before isSucceed, so a reversal reports GeneralFailure even when the success flag is
    // also set.
    if (isCancelledWithReverse) {
        listener.onPurchaseFailed(PurchaseFailure.GeneralFailure)
        return
    }

    if (isSucceed) {
        listener.onPurchaseApproved(transactionData)
        return
    }

    // A failed purchase that still returned receipts is a decline carrying them, taking priority
    // over invalidArgs, serverMessage and notAuth.
    if (!receiptResult.isNullOrEmpty()) {
        listener.onPurchaseFailed(
            PurchaseFailure.PurchaseDeclined(
                transactionData
            )
        )
        return
    }

    if (bundle.getBoolean("invalidArgs", false)) {
        listener.onPurchaseFailed(PurchaseFailure.GeneralFailure)
        return
    }

    // A blank or whitespace-only serverMessage is ignored and control falls through to the session
    // check.
    bundle.getString("serverMessage")?.takeIf { it.isNotBlank() }?.let {
        listener.onPurchaseFailed(
            PurchaseFailure.PurchaseRejected(
                it
            )
        )
        return
    }

    val isSessionExpire = bundle.getBoolean("notAuth", false)
    if (isSessionExpire) {
        onNotAuthenticated()
        return
    }

    // Update-required is tested before the general list, so it triggers the callback even when
    // other errors are listed alongside it.
    val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

    // If transaction failed due to invalid plugin version
    if (healthCheckErrors?.contains(StatusCheckError.UPDATED_REQUIRED) == true) {
        onPluginUpdateRequired()
        return
    }

    if (!healthCheckErrors.isNullOrEmpty()) {
        listener.onPurchaseFailed(
            PurchaseFailure.InvalidStatus(
                healthCheckErrors
            )
        )
        return
    }

    // Reached when no key matched, including a present but empty healthCheckErrors array.
    listener.onPurchaseFailed(PurchaseFailure.GeneralFailure)
}
