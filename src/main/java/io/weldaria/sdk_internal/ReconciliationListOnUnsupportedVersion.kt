/*
 * Reports an unsupported SDK version to a reconciliation page listener, calling it on the main
 * dispatcher.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getReconciliationListPageOnUnsupportedVersion(listener: GetReconciliationPageListener) {
    withContext(Dispatchers.Main) {
        reportUnsupportedVersion(listener)
    }
}
