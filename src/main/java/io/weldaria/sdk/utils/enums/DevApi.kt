package io.weldaria.sdk.utils.enums

/** Development endpoint overrides passed to the plugin; null means the plugin's own. */
data class DevApi(
    val posUrl: String? = null,
    val transactionUrl: String? = null
)
