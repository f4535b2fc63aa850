package io.weldaria.sdk.utils.enums

/** Why a logout did not complete. */
sealed class LogoutFailure {
    object AlreadyLoggedOut : LogoutFailure()

    object GeneralFailure : LogoutFailure()

    data class InvalidStatus(val statusCheckErrors: List<StatusCheckError>) : LogoutFailure()
}
