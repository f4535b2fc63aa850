package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** One reconciliation as the plugin reports it; time is epoch milliseconds. */
@Serializable
data class ReconciliationReceipt(
    val uuid: String,
    val count: Int,
    val total: Long,
    val time: Long
)
