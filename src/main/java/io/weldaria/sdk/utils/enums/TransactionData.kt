package io.weldaria.sdk.utils.enums

import io.weldaria.sdk.data.models.TransactionReceipt

/** Receipts returned by a payment operation; status is the plugin's isNewTransaction flag when sent. */
data class TransactionData(
    val data: List<TransactionReceipt>? = null,
    val status: Boolean? = null
)
