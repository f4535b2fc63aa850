/*
 * Lists the four backend environments, each pairing a numeric id with a server base URL and the
 * package name of its plugin app.
 */
package io.weldaria.sdk_internal.data

internal enum class DataEnvironments(
    val id: Int,
    val serverUrl: String,
    val pluginPackageName: String,
) {
    STAGING(
        id = 1,
        serverUrl = "https://staging-api.vendor.example/",
        pluginPackageName = "io.weldaria.weldaria",
    ),
    SANDBOX(
        id = 2,
        serverUrl = "https://sandbox-api.vendor.example/",
        pluginPackageName = "io.weldaria.weldaria.sandbox",
    ),
    TESTING(
        id = 3,
        serverUrl = "https://testing-api.vendor.example/",
        pluginPackageName = "io.weldaria.weldaria.testing",
    ),
    /**
     * Shares its plugin package name with STAGING, so that name alone cannot tell the two apart.
     */
    PRODUCTION(
        id = 4,
        serverUrl = "https://api.vendor.example/",
        pluginPackageName = "io.weldaria.weldaria",
    );
}
