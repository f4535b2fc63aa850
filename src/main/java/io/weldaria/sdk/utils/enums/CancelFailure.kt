package io.weldaria.sdk.utils.enums

/** Why a cancel or dismiss request did not reach the plugin. */
sealed class CancelFailure {
    object GeneralFailure : CancelFailure()
}
