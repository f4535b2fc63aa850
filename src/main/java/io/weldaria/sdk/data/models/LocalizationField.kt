package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** A text in Arabic and English. */
@Serializable
data class LocalizationField(
    val ar: String,
    val en: String
)
