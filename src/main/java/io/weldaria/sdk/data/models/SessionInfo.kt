package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** The user and merchant of the plugin's active session. */
@Serializable
data class SessionInfo(
    val userName: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val tid: String? = null,
    val merchantEn: String? = null,
    val merchantAr: String? = null
)
