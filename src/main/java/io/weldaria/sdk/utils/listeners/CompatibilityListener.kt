package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.CompatibilityFailure

/** Receives the result of the device compatibility check. */
interface CompatibilityListener {
    fun onDeviceCompatible()

    fun onDeviceIncompatible(failure: CompatibilityFailure)
}
