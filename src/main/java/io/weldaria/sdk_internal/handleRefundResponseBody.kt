/*
 * Turns a refund result Bundle into one refund listener outcome or one of the two suspend
 * callbacks, using first-match ordering like the purchase handler. It has no reversal check, adds
 * an admin-PIN check, and builds TransactionData with null in place of the new-transaction flag.
 */
package io.weldaria.sdk_internal

import android.os.Bundle
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.enums.TransactionData
import io.weldaria.sdk.utils.listeners.RefundListener

internal suspend fun handleRefundResponseBody(
    bundle: Bundle,
    listener: RefundListener,
    onNotAuthenticated: suspend () -> Unit,
    onPluginUpdateRequired: suspend () -> Unit
) {
    val isSucceed = bundle.getBoolean("isSucceed", false)
    val receiptResult = bundle.getTransactionReceiptsData()

    // transaction object works same for both failure and approval cases
    val transactionData = TransactionData(receiptResult, null)

    if (isSucceed) {
        listener.onRefundApproved(transactionData)
        return
    }

    // Receipts on a failed refund make it a decline, checked before the admin PIN, argument and
    // message flags.
    if (!receiptResult.isNullOrEmpty()) {
        listener.onRefundFailed(
            RefundFailure.RefundDeclined(
                transactionData
            )
        )
        return
    }

    // Tested before invalidArgs, so a bundle with both flags reports InvalidAdminPin.
    if (bundle.getBoolean("invalidAdminPin", false)) {
        listener.onRefundFailed(RefundFailure.InvalidAdminPin)
        return
    }

    if (bundle.getBoolean("invalidArgs", false)) {
        listener.onRefundFailed(RefundFailure.GeneralFailure)
        return
    }

    // Blank messages are skipped and fall through to the session check.
    bundle.getString("serverMessage")?.takeIf { it.isNotBlank() }?.let {
        listener.onRefundFailed(
            RefundFailure.RefundRejected(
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

    val healthCheckErrors = bundle.getIntArray("healthCheckErrors")?.getHealthCheckErrors()

    // A null or empty error list is a general failure; only a non-empty list reaches the
    // update-required test, which takes priority over InvalidStatus.
    if (healthCheckErrors.isNullOrEmpty()) {
        listener.onRefundFailed(RefundFailure.GeneralFailure)
        return
    }

    // If transaction failed due to invalid plugin version
    if (healthCheckErrors.contains(StatusCheckError.UPDATED_REQUIRED)) {
        onPluginUpdateRequired()
        return
    }

    listener.onRefundFailed(
        RefundFailure.InvalidStatus(
            healthCheckErrors
        )
    )
}
