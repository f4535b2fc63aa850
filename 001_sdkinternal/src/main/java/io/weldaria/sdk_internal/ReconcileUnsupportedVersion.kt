package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Deferred handler that reports an unsupported SDK version; the failure is delivered on the Main
 * dispatcher.
 */
internal fun reconcileUnsupportedVersion(listener: GetReconcileListener): suspend () -> Unit = {
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        listener.onFailure(
            GetDataFailure.InvalidStatus(
                listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION),
            ),
        )
    }
}
