package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** A payment session as the plugin reports it. */
@Serializable
data class Session(
    val sessionId: String,
    val status: String
)
