/*
 * Maps integer health-check codes to named states and back: each constant carries its id, and
 * valueOf(Int) turns a received id into its constant, falling back to None.
 */
package io.weldaria.sdk_internal.hiddenApp

internal enum class HealthCheckTypes(val id: Int) {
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

    OperationNotSupported(14),

    PhoneStateDisabled(15);

    companion object {

            /**
             * Overloads the built-in valueOf(String) by parameter type. Any id without a branch,
             * such as 0, 1 or 99, yields None, and -1 also reaches None through the else branch.
             */
            fun valueOf(id: Int) = when (id) {
                2 -> BaseLineFailed
                3 -> AppUpdateRequired
                4 -> TerminalUpdating
                5 -> TerminalReconciling

                6 -> NfcDisable
                7 -> NfcNotFound

                8 -> LocationMissing


                9 -> NoConnectivity

                10 -> NotSecure
                11 -> DeveloperModeOn

                12 -> LocationPermissionMissing

                13 -> VpnDetected

                14 -> OperationNotSupported

                15 -> PhoneStateDisabled


                else -> None
            }
    }
}
