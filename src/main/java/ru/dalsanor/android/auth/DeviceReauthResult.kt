package ru.dalsanor.android.auth

import java.time.Instant

/**
 * Rotated tokens from the device session: both the access token and the device session token
 * replace the stored ones.
 */
data class DeviceReauthResult(
    val sessionId: String,
    val userId: String,
    val email: String,
    val sessionToken: String,
    val expiresUtc: Instant,
    val deviceSessionToken: String,
    val deviceSessionExpiresUtc: Instant,
    val registeredDeviceId: String
)
