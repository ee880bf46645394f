/*
 * Holds an account's upload, download and total bytes, device counts and limit, the current
 * device's id (may be null), and device and login lists.
 */
package ru.dalsanor.android.auth

data class AccountActivityResult(
    val downloadedBytes: Long,
    val uploadedBytes: Long,
    val totalBytes: Long,
    val activeDeviceCount: Int,
    val maxDevices: Int,
    val currentRegisteredDeviceId: String?,
    val devices: List<AccountDeviceActivity>,
    val loginHistory: List<AccountLoginHistoryItem>
)
