package io.weldaria.sdk.utils.enums

/** Why a transaction or reconciliation lookup did not complete. */
sealed class GetDataFailure {
    object GeneralFailure : GetDataFailure()

    data class AuthenticationFailed(val message: String) : GetDataFailure()

    data class FailureMessage(val message: String) : GetDataFailure()

    data class InvalidStatus(val statusCheckErrors: List<StatusCheckError>) : GetDataFailure()
}
