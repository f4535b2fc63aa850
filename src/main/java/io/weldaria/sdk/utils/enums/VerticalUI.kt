package io.weldaria.sdk.utils.enums

/** Vertical placement of the plugin UI, sent to the plugin by id. */
enum class VerticalUI(val id: Int) {
    DEFAULT(0)
}
