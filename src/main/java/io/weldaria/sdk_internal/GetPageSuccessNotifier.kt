/*
 * Delivers an already fetched banner list to a transaction-page listener's success callback when
 * the object is invoked.
 */
package io.weldaria.sdk_internal

import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.utils.listeners.GetTransactionPageListener

internal class GetPageSuccessNotifier(
    private val listener: GetTransactionPageListener,
    private val data: TransactionBannerList,
) {
    operator fun invoke() {
        listener.onSuccess(data)
    }
}
