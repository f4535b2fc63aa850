package io.weldaria.sdk.utils.enums

/** Why a purchase did not complete. */
sealed class PurchaseFailure {
    object GeneralFailure : PurchaseFailure()

    data class AuthenticationFailed(val message: String) : PurchaseFailure()

    data class InvalidStatus(val statusCheckErrors: List<StatusCheckError>) : PurchaseFailure()

    data class PurchaseDeclined(val transactionData: TransactionData) : PurchaseFailure()

    data class PurchaseRejected(val message: String) : PurchaseFailure()
}
