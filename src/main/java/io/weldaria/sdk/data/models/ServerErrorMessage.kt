package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** A coded error with Arabic/English title and description, a level and a source. */
@Serializable
data class ServerErrorMessage(
    val key: String,
    val code: Int,
    val title: LocalizationField,
    val description: LocalizationField,
    val level: MessageErrorLevel,
    val source: MessageErrorSource
)
