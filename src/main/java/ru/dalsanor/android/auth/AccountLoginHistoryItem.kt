/*
 * One sign-in entry, with the device (whose id may be null), UTC time, method and a current-device
 * flag.
 */
package ru.dalsanor.android.auth

import java.time.Instant

data class AccountLoginHistoryItem(
    val historyId: String,
    val registeredDeviceId: String?,
    val deviceName: String,
    val loginUtc: Instant,
    val authMethod: String,
    val isCurrentDevice: Boolean
)
