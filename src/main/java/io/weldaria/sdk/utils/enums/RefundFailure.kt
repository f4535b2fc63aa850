package io.weldaria.sdk.utils.enums

/** Why a refund did not complete. */
sealed class RefundFailure {
    object GeneralFailure : RefundFailure()

    object InvalidAdminPin : RefundFailure()

    data class AuthenticationFailed(val message: String) : RefundFailure()

    data class InvalidStatus(val statusCheckErrors: List<StatusCheckError>) : RefundFailure()

    data class RefundDeclined(val transactionData: TransactionData) : RefundFailure()

    data class RefundRejected(val message: String) : RefundFailure()
}
