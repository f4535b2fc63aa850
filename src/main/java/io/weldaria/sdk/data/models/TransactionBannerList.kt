package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** One page of transactions. */
@Serializable
data class TransactionBannerList(
    val items: List<TransactionReceipt>,
    val page: Int,
    val pageSize: Int,
    val totalCount: Int
)
