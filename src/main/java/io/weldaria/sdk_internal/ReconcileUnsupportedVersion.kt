package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconcileListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports an unsupported SDK version; the failure is delivered on the Main dispatcher.
 */
internal suspend fun getReconciliationByUuidOnUnsupportedVersion(listener: GetReconcileListener) {
    withContext(Dispatchers.Main) {
        listener.onFailure(
            GetDataFailure.InvalidStatus(
                listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION),
            ),
        )
    }
}
