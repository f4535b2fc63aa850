/*
 * Enumerates health check outcomes, each tied to an integer id, and turns a raw id back into its
 * entry through valueOf, which yields None for any id not listed.
 */
package io.weldaria.sdk_internal.hiddenApp

internal enum class HealthCheckTypes(val id: Int) {

    /**
     * Sentinel for unmatched ids; valueOf reaches it through its else branch, so -1, 0, 1 and 15
     * all give None.
     */
    None(-1),

    BaseLineFailed(2),

    AppUpdateRequired(3),

    TerminalUpdating(4),

    TerminalReconciling(5),

    NfcDisable(6),

    NfcNotFound(7),

    LocationMissing(8),

    NoConnectivity(9),

    NotSecure(10),

    DeveloperModeOn(11),

    LocationPermissionMissing(12),

    VpnDetected(13),

    OperationNotSupported(14);

    companion object {
        /**
         * Adding an entry also needs a branch here, or its id still resolves to None.
         */
        fun valueOf(id: Int): HealthCheckTypes {
            return when (id) {
                BaseLineFailed.id -> BaseLineFailed
                AppUpdateRequired.id -> AppUpdateRequired
                TerminalUpdating.id -> TerminalUpdating
                TerminalReconciling.id -> TerminalReconciling
                NfcDisable.id -> NfcDisable
                NfcNotFound.id -> NfcNotFound
                LocationMissing.id -> LocationMissing
                NoConnectivity.id -> NoConnectivity
                NotSecure.id -> NotSecure
                DeveloperModeOn.id -> DeveloperModeOn
                LocationPermissionMissing.id -> LocationPermissionMissing
                VpnDetected.id -> VpnDetected
                OperationNotSupported.id -> OperationNotSupported
                else -> None
            }
        }
    }
}
