/*
 * Holds API and gateway endpoints, a client version string and a request timeout, and builds them
 * from build-time constants.
 */
package ru.dalsanor.android.config

import ru.dalsanor.android.BuildConfig

data class LocustClientConfig(
    val apiBaseUrl: String,
    val gatewayHost: String,
    val gatewayPort: Int,
    val clientVersion: String,
    val requestTimeoutMs: Long = 30_000,
) {
    companion object {
        /**
         * The version name is prefixed with "android/", and the timeout keeps its 30-second
         * default.
         */
        fun fromBuildConfig(): LocustClientConfig = LocustClientConfig(
            apiBaseUrl = "https://api.vpn-service.example".trimEnd('/'),
            gatewayHost = BuildConfig.DEFAULT_GATEWAY_HOST,
            gatewayPort = BuildConfig.DEFAULT_GATEWAY_PORT,
            clientVersion = "android/${BuildConfig.VERSION_NAME}",
        )
    }
}
