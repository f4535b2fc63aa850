package io.weldaria.sdk.utils.enums

/** Horizontal placement of the plugin UI, sent to the plugin by id. */
enum class HorizontalUI(val id: Int) {
    DEFAULT(0)
}
