package io.weldaria.sdk.utils.enums

/** Why setup did not complete. */
sealed class SetupFailure {
    object NotInstalled : SetupFailure()

    data class AuthenticationFailed(val message: String) : SetupFailure()

    data class InvalidStatus(val statusCheckErrors: List<StatusCheckError>) : SetupFailure()
}
