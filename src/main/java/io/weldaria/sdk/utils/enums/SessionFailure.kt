package io.weldaria.sdk.utils.enums

/** Why a session request did not complete. */
sealed class SessionFailure {
    object GeneralFailure : SessionFailure()

    data class AuthenticationFailed(val message: String) : SessionFailure()

    data class FailureMessage(val message: String) : SessionFailure()

    data class InvalidStatus(val statusCheckErrors: List<StatusCheckError>) : SessionFailure()
}
