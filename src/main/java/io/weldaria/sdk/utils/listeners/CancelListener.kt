package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.utils.enums.CancelFailure

/** Receives the plugin's reply to a cancel request. */
interface CancelListener {
    fun onCancel(status: Boolean)

    fun onCancelWithReverse(status: Boolean)

    fun onCancelFailure(failure: CancelFailure)
}
