package io.weldaria.sdk.data.models

import kotlinx.serialization.Serializable

/** How serious an error is. */
@Serializable
enum class MessageErrorLevel {
    LOW,
    MEDIUM,
    HIGH
}
