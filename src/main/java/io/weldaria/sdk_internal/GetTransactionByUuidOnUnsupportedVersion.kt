/*
 * Reports an unsupported SDK version to a transaction lookup listener as an InvalidStatus failure
 * whose list holds only UNSUPPORTED_SDK_VERSION.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetTransactionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getTransactionByUuidOnUnsupportedVersion(listener: GetTransactionListener) =
    withContext(Dispatchers.Main) {
        // The listener is called on Dispatchers.Main, whatever dispatcher the caller suspends on.
        listener.onFailure(
            GetDataFailure.InvalidStatus(
                listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)
            )
        )
    }
