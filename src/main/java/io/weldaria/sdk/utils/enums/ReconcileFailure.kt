package io.weldaria.sdk.utils.enums

/** Why a reconciliation did not complete. */
sealed class ReconcileFailure {
    object GeneralFailure : ReconcileFailure()

    object InvalidAdminPin : ReconcileFailure()

    data class AuthenticationFailed(val message: String) : ReconcileFailure()

    data class FailureMessage(val message: String) : ReconcileFailure()

    data class InvalidStatus(val statusCheckErrors: List<StatusCheckError>) : ReconcileFailure()
}
