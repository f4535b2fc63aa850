package io.weldaria.sdk.utils.enums

/** The credential sent to the plugin on login. */
sealed class AuthenticationData {
    data class Jwt(val jwt: String) : AuthenticationData()

    data class Email(val email: String, val tid: String) : AuthenticationData()

    data class Mobile(val mobile: String, val tid: String) : AuthenticationData()

    object UserEnter : AuthenticationData()

    object DeviceLinking : AuthenticationData()
}
