package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.enums.StatusCheckError
import io.weldaria.sdk.utils.listeners.GetReconciliationPageListener
import kotlinx.coroutines.CoroutineScope

/**
 * Recovery for a missing install: after a successful install, the same page request is reissued
 * unchanged.
 */
internal fun reconciliationListPageInstallRequired(
    base: WeldaRiaLogicBase,
    page: Int,
    pageSize: Int,
    startDate: java.time.LocalDateTime,
    endDate: java.time.LocalDateTime,
    listener: GetReconciliationPageListener,
): suspend CoroutineScope.() -> Unit = {
    if (base.install()) {
        base.getReconciliationListPage(page, pageSize, startDate, endDate, listener)
    } else {
        // The install did not succeed, so the request is not retried.
        listener.onFailure(
            GetDataFailure.InvalidStatus(listOf(StatusCheckError.NOT_INSTALLED)),
        )
    }
}
