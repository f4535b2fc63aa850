package io.weldaria.sdk.utils.enums

/** Why the device cannot run payments. */
sealed class CompatibilityFailure {
    data class Incompatible(val deviceCompatibility: List<DeviceCompatibility>) : CompatibilityFailure()
}
