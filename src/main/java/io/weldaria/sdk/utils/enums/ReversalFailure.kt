package io.weldaria.sdk.utils.enums

/** Why a reversal did not complete. */
sealed class ReversalFailure {
    object GeneralFailure : ReversalFailure()

    data class AuthenticationFailed(val message: String) : ReversalFailure()

    data class FailureMessage(val message: String) : ReversalFailure()

    data class InvalidStatus(val statusCheckErrors: List<StatusCheckError>) : ReversalFailure()
}
