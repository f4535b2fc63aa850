package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetTransactionListener

/**
 * Gets transaction by UUID when authentication is required
 */
internal suspend fun getTransactionByUuidOnNotAuthenticated(
    logic: WeldaRiaLogicBase,
    transactionUuid: String,
    listener: GetTransactionListener
) {
    // The install timeout is 30 seconds. The lookup is retried only from onSuccess, and failures
    // go to the listener.
    logic.login(
        installTimeOutSeconds = 30L,
        checkDeviceBoxPlugin = true,
        onSuccess = {
            // Retry original request after successful login
            logic.getTransactionByUuid(transactionUuid,listener)
        },
        onFailure = getTransactionLoginFailure(listener),
        onError = getTransactionLoginError(listener)
    )
}
