package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.enums.GetDataFailure
import io.weldaria.sdk.utils.listeners.GetTransactionListener

/**
 * The success and auth-failure handlers are evaluated as arguments before login runs. A login
 * error reaches the listener as AuthenticationFailed.
 */
internal suspend fun WeldaRiaLogicBase.getTransactionByUuidOnNotAuthenticated(
    transactionUuid: String,
    enableReceiptUi: Boolean,
    finishTimeOut: Long,
    listener: GetTransactionListener
) {
    login(
        versionCode = 30L,
        finishWhenNotAuthenticated = true,
        onAuthenticated = getTransactionByUuidOnLogin(
            transactionUuid,
            enableReceiptUi,
            finishTimeOut,
            listener
        ),
        onAuthenticationFailed = getTransactionByUuidOnLoginFailure(listener),
        onLoginFailed = { listener.onFailure(GetDataFailure.AuthenticationFailed(it)) }
    )
}
