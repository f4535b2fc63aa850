/*
 * Serializable device position encoded under the keys lon, lat and is_mock, with the mock flag
 * defaulting to false.
 */
package io.weldaria.sdk_internal.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Location(
    @SerialName("lon")
    val long: Double,
    @SerialName("lat")
    val lat: Double,
    @SerialName("is_mock")
    val isLocationFromMock: Boolean = false
)
