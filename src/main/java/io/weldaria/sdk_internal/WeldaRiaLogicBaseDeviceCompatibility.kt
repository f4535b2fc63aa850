/*
 * Turns a list of compatibility problems into exactly one listener callback: compatible when the
 * list is empty, otherwise incompatible with the whole list attached.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.CompatibilityFailure
import io.weldaria.sdk.utils.enums.DeviceCompatibility
import io.weldaria.sdk.utils.listeners.CompatibilityListener

internal fun deviceCompatibilityResult(
    deviceCompatibility: List<DeviceCompatibility>,
    listener: CompatibilityListener
) {

    // Only an empty list reaches onDeviceCompatible; a list with even one entry is passed as-is
    // inside CompatibilityFailure.Incompatible.
    if (deviceCompatibility.isEmpty()) {
        listener.onDeviceCompatible()
    } else {

        listener.onDeviceIncompatible(

            CompatibilityFailure.Incompatible(
                deviceCompatibility
            )
        )
    }
}
