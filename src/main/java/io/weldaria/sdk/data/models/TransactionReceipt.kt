package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** One transaction as the plugin reports it; time is epoch milliseconds. */
@Serializable
data class TransactionReceipt(
    val uuid: String,
    val amount: Long,
    val type: String,
    val status: String,
    val time: Long,
    val purchaseUuid: String? = null,
    val customerReferenceNumber: String? = null,
    val localTransactionId: String? = null
)
