package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconcileListener

/**
 * Gets reconciliation by UUID when authentication is required
 */
internal suspend fun getReconciliationByUuidOnNotAuthenticated(
    logic: WeldaRiaLogicBase,
    reconciliationUuid: String,
    listener: GetReconcileListener
) {
    // The install timeout is 30 seconds. The lookup is retried only from onSuccess, and failures
    // go to the listener.
    logic.login(
        installTimeOutSeconds = 30L,
        checkDeviceBoxPlugin = true,
        onSuccess = {
            // Retry original request after successful login
            logic.getReconciliationByUuid(reconciliationUuid,listener)
        },
        onFailure = getReconciliationLoginFailure(listener),
        onError = getReconciliationLoginError(listener)
    )
}
