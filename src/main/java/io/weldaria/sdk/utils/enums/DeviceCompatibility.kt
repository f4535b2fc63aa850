package io.weldaria.sdk.utils.enums

/** A reason the device is not compatible. */
enum class DeviceCompatibility {
    UNSUPPORTED_ANDROID_SDK,
    UNSUPPORTED_NFC
}
