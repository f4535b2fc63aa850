package io.weldaria.sdk_internal

import io.weldaria.sdk.utils.listeners.GetReconcileListener

internal suspend fun WeldaRiaLogicBase.loginThenReconcile(
    uuid: String,
    getEmv: Boolean,
    finishTimeOut: Long,
    listener: GetReconcileListener,
) {

    // Success retries the fetch. Status errors and authentication failures both end in
    // listener.onFailure.
    login(
        30,
        true,
        {
            retryReconciliation(
                uuid = uuid,
                getEmv = getEmv,
                finishTimeOut = finishTimeOut,
                listener = listener,
            )
        },
        {
            reportInvalidStatus(listener, it)
        },
        {
            reportAuthenticationFailed(listener, it)
        }
    )
}
