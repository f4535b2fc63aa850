package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.PurchaseListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles purchase operation when the SDK version is unsupported.
 * Reports the failure to the listener on the main thread.
 *
 * @param listener Callback interface for purchase events
 */
internal suspend fun purchaseOnUnsupportedVersion(listener: PurchaseListener) {
    // The failure is delivered on the main dispatcher, whatever context the caller suspends in,
    // and always carries exactly one error.
    withContext(Dispatchers.Main) {
        listener.onPurchaseFailed(PurchaseFailure.InvalidStatus(listOf(StatusCheckError.UNSUPPORTED_SDK_VERSION)))
    }
}
