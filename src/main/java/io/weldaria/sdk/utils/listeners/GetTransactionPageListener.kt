package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.TransactionBannerList
import io.weldaria.sdk.utils.enums.GetDataFailure

/** Receives one page of transactions. */
interface GetTransactionPageListener {
    fun onSuccess(data: TransactionBannerList?)

    fun onFailure(failure: GetDataFailure)
}
