/*
 * One device of an account, with its id and name, current and active flags, three UTC instants and
 * its byte counts.
 */
package ru.dalsanor.android.auth

import java.time.Instant

data class AccountDeviceActivity(
    val registeredDeviceId: String,
    val displayName: String,
    val isCurrent: Boolean,
    val isActive: Boolean,
    val createdUtc: Instant,
    val lastLoginUtc: Instant,
    val lastSeenUtc: Instant,
    val downloadedBytes: Long,
    val uploadedBytes: Long
)
