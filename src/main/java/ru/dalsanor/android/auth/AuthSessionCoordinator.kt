package ru.dalsanor.android.auth

import java.time.Duration
import java.time.Instant

import ru.dalsanor.android.device.AndroidKeystoreDeviceIdentity
import ru.dalsanor.android.util.LocustLog

/**
 * Keeps the LOCUST user session usable: confirms a locally valid access token with the server,
 * or renews it through the trusted device session and persists the rotated tokens.
 */
class AuthSessionCoordinator(
    private val authClient: LocustAuthApiClient,
    private val sessionStore: SecureSessionStore,
    private val deviceIdentity: AndroidKeystoreDeviceIdentity
) {
    /**
     * Returns the stored session, renewed when its access token is expired, blank or rejected,
     * or throws [LocustAuthException].
     */
    fun ensureAccessSession(): PersistedUserSession {
        // A token expiring within 60 seconds counts as expired. Example: expiry 12:00:30 with now
        // 12:00:00 fails the check, so it is renewed first.
        LocustLog.stage("AUTH_READY", "checking")

        var session = sessionStore.load() ?: throw LocustAuthException(
            LocustAuthException.Kind.Unauthorized,
            "Not signed in"
        )

        val now = Instant.now()
        val skew = Duration.ofSeconds(60)
        val tokenLooksValid = session.sessionToken.isNotBlank() &&
            session.sessionExpiresUtc.isAfter(now.plus(skew))

        val needsReauth = !tokenLooksValid

        if (!needsReauth) {
            // Local expiry looks OK — confirm the token with the server once.
            // Failures other than Unauthorized keep the local session.
            try {
                // Only a thrown exception matters here; the returned profile is not used.
                authClient.getMe(session.sessionToken)
            } catch (ex: LocustAuthException) {
                if (ex.kind == LocustAuthException.Kind.Unauthorized) {
                    // A failure inside reauth propagates to the caller; the old session is not
                    // returned.
                    session = reauthOrThrow(session)
                }
            }
            return session
        }

        return reauthOrThrow(session)
    }

    private fun reauthOrThrow(existing: PersistedUserSession): PersistedUserSession {
        val deviceToken = existing.deviceSessionToken
        // Without a device session token the session cannot be renewed, and the user must sign in
        // again.
        if (deviceToken == null) {
            throw LocustAuthException(
                LocustAuthException.Kind.DeviceSessionInvalid,
                "Trusted device session missing — sign in again"
            )
        }

        // Make sure the Keystore device identity exists before reauth.
        deviceIdentity.getOrCreatePublicIdentity()

        // The response carries rotated tokens, including a new device session token that replaces
        // the old one.
        val reauth = authClient.reauthDeviceSession(deviceToken)

        // Only a blank email falls back to the stored one. Every other field comes from the
        // response, so a null device token is persisted as null.
        val refreshed = PersistedUserSession(
            sessionToken = reauth.sessionToken,
            sessionExpiresUtc = reauth.expiresUtc,
            deviceSessionToken = reauth.deviceSessionToken,
            deviceSessionExpiresUtc = reauth.deviceSessionExpiresUtc,
            email = reauth.email.ifBlank { existing.email },
            userId = reauth.userId,
            registeredDeviceId = reauth.registeredDeviceId
        )
        // Saved before returning so the next load() sees the rotated tokens.
        sessionStore.save(refreshed)
        LocustLog.stage("AUTH_READY", "reauth_ok")
        return refreshed
    }
}
