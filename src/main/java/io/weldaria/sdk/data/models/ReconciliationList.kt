package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** One page of reconciliations. */
@Serializable
data class ReconciliationList(
    val items: List<ReconciliationReceipt>,
    val page: Int,
    val pageSize: Int,
    val totalCount: Int
)
