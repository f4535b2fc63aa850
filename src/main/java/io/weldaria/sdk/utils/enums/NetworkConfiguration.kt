package io.weldaria.sdk.utils.enums

/** Network mode sent to the plugin by id. */
enum class NetworkConfiguration(val id: Int) {
    DEFAULT(0)
}
