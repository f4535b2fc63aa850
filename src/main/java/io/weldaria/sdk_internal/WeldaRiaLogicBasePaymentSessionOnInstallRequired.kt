/*
 * Reports a NOT_INSTALLED session failure, moving to the main dispatcher first.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.SessionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Invoke notification on main thread. */
internal suspend fun WeldaRiaLogicBase.paymentSessionOnInstallRequired(listener: SessionListener) {
    // notifyNotInstalled is not suspending and switches no thread itself.
    withContext(Dispatchers.Main) {
        notifyNotInstalled(listener)
    }
}
