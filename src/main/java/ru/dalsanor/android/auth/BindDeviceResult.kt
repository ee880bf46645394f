/*
 * Carries the outcome of binding a device; its device session token and expiry may be null.
 */
package ru.dalsanor.android.auth

import java.time.Instant

data class BindDeviceResult(
    val registeredDeviceId: String,
    val displayName: String,
    val isDeviceBound: Boolean,
    val deviceSessionToken: String?,
    val deviceSessionExpiresUtc: Instant?
)
