package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** Where an error comes from, in Arabic and English, with a display color. */
@Serializable
data class MessageErrorSource(
    val ar: String,
    val en: String,
    val color: String
)
