/*
 * Keeps a single user session in encrypted shared preferences, with one string entry per field and
 * instants stored as ISO-8601 text. load rebuilds the session from those entries, save overwrites
 * all of them in one edit, and clear removes every entry.
 */
package ru.dalsanor.android.auth

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.time.Instant

/** Encrypted store for the signed-in user session. */
class SecureSessionStore(context: Context) {
    /**
     * Keys are encrypted with AES256-SIV, which is deterministic so that lookups by key still
     * work, and values with AES256-GCM under a master key held by the Android Keystore.
     */
    private val prefs: SharedPreferences =
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

    /**
     * Returns null unless the token, a parsable expiry, the email and the user id are all present;
     * the device fields are optional.
     */
    fun load(): PersistedUserSession? {
        val sessionToken = prefs.getString(KEY_SESSION_TOKEN, null) ?: return null
        val expiresRaw = prefs.getString(KEY_SESSION_EXPIRES, null) ?: return null
        // An expiry that cannot be parsed counts as no session instead of throwing.
        val sessionExpires = runCatching { Instant.parse(expiresRaw) }.getOrNull() ?: return null
        val email = prefs.getString(KEY_EMAIL, null) ?: return null
        val userId = prefs.getString(KEY_USER_ID, null) ?: return null

        val deviceToken = prefs.getString(KEY_DEVICE_SESSION_TOKEN, null)
        val deviceExpiresRaw = prefs.getString(KEY_DEVICE_SESSION_EXPIRES, null)
        // An unparsable device expiry becomes null, while the device token is still returned.
        val deviceExpires = deviceExpiresRaw?.let { runCatching { Instant.parse(it) }.getOrNull() }

        return PersistedUserSession(
            sessionToken = sessionToken,
            sessionExpiresUtc = sessionExpires,
            deviceSessionToken = deviceToken,
            deviceSessionExpiresUtc = deviceExpires,
            email = email,
            userId = userId,
            registeredDeviceId = prefs.getString(KEY_REGISTERED_DEVICE_ID, null)
        )
    }

    fun save(session: PersistedUserSession) {
        // putString with null removes that key, so saving a session without device data also drops
        // any device data stored earlier.
        prefs.edit()
            .putString(KEY_SESSION_TOKEN, session.sessionToken)
            .putString(KEY_SESSION_EXPIRES, session.sessionExpiresUtc.toString())
            .putString(KEY_DEVICE_SESSION_TOKEN, session.deviceSessionToken)
            .putString(KEY_DEVICE_SESSION_EXPIRES, session.deviceSessionExpiresUtc?.toString())
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_REGISTERED_DEVICE_ID, session.registeredDeviceId)
            .apply()
    }

    /**
     * Removes every entry, so the next load returns null.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        /**
         * Changing this name or any key below leaves earlier sessions unreadable, and load then
         * returns null.
         */
        private const val PREFS_NAME = "locust_secure_session_v1"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_SESSION_EXPIRES = "session_expires"
        private const val KEY_DEVICE_SESSION_TOKEN = "device_session_token"
        private const val KEY_DEVICE_SESSION_EXPIRES = "device_session_expires"
        private const val KEY_EMAIL = "email"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_REGISTERED_DEVICE_ID = "registered_device_id"
    }
}
