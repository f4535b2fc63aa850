package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.CancelFailure

/** Receives the plugin's reply to a dismiss request. */
interface DismissListener {
    fun onDismiss(status: Boolean)

    fun onDismissFailure(failure: CancelFailure)
}
