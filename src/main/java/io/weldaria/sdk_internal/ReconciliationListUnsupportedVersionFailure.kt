/*
 * Builds the failure for an unsupported SDK version: an InvalidStatus holding only
 * UNSUPPORTED_SDK_VERSION, sent to the listener's onFailure.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener

internal suspend fun reportUnsupportedVersion(listener: GetReconciliationPageListener) {
    listener.onFailure(
        GetDataFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION))
    )
}
