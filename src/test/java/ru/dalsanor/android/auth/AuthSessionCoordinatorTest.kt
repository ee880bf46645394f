package ru.dalsanor.android.auth

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.AppTestKit.createAccount
import ru.dalsanor.android.auth.LocustAuthException.Kind
import ru.dalsanor.android.stubs.HostTestRunner

@RunWith(HostTestRunner::class)
class AuthSessionCoordinatorTest {
    private fun coordinator(client: LocustAuthApiClient = app.authClient) =
        AuthSessionCoordinator(client, app.sessionStore, app.deviceIdentity)

    /** A fresh account signed in through the client, this device bound; stored. */
    private fun signedIn(adjust: (PersistedUserSession) -> PersistedUserSession = { it }): PersistedUserSession {
        val email = createAccount()
        val login = app.authClient.login(email, "password-1")
        val bind = app.authClient.bindDevice(login.sessionToken)
        return adjust(PersistedUserSession(login.sessionToken, login.expiresUtc, bind.deviceSessionToken,
            bind.deviceSessionExpiresUtc, email, login.userId, bind.registeredDeviceId)).also(app.sessionStore::save)
    }

    /**
     * Returns null when the call succeeds or throws something other than LocustAuthException.
     */
    private fun refusal(): Kind? =
        (runCatching { coordinator().ensureAccessSession() }.exceptionOrNull() as? LocustAuthException)?.kind

    @Test
    fun aValidSessionIsUsedAsIsEvenWhenTheServerCannotConfirmIt() {
        val session = signedIn()
        assertEquals(session, coordinator().ensureAccessSession())
        // Nothing listens on localhost port 1, so this client cannot reach the server; a valid
        // session must not need it.
        val offline = LocustAuthApiClient(app.config.copy(apiBaseUrl = "https://localhost:1"), app.deviceIdentity)
        assertEquals(session, coordinator(offline).ensureAccessSession())
        assertEquals(session, app.sessionStore.load())
    }

    @Test
    fun anExpiringOrRefusedTokenIsRenewedThroughTheDeviceSession() {
        // There are two stale cases: an expiry only 30 seconds away, and a token that the server
        // does not know.
        for (stale in listOf<(PersistedUserSession) -> PersistedUserSession>(
            { it.copy(sessionExpiresUtc = Instant.now().plusSeconds(30)) },
            { it.copy(sessionToken = "refused-token") },
        )) {
            val session = signedIn(stale)
            val renewed = coordinator().ensureAccessSession()
            assertNotEquals(session.sessionToken, renewed.sessionToken)
            assertNotEquals(session.deviceSessionToken, renewed.deviceSessionToken)
            // Renewal changes both tokens but keeps the same account and the same registered
            // device.
            assertEquals(listOf(session.email, session.userId, session.registeredDeviceId),
                listOf(renewed.email, renewed.userId, renewed.registeredDeviceId))
            assertEquals(renewed, app.sessionStore.load())
            // The server accepts the new access token.
            assertEquals(session.email, app.authClient.getMe(renewed.sessionToken).email)
        }
    }

    @Test
    fun aSessionThatCannotBeRenewedIsRefused() {
        // With nothing yet saved in this test, the refusal is Unauthorized.
        assertEquals(Kind.Unauthorized, refusal())
        val expired = signedIn { it.copy(sessionExpiresUtc = Instant.now().minusSeconds(1)) }
        // When the session is expired and there is no device session token, the kind is
        // DeviceSessionInvalid; an unknown token instead gives DeviceProofInvalid.
        app.sessionStore.save(expired.copy(deviceSessionToken = null))
        assertEquals(Kind.DeviceSessionInvalid, refusal())
        app.sessionStore.save(expired.copy(deviceSessionToken = "unknown-device-session"))
        assertEquals(Kind.DeviceProofInvalid, refusal())
    }
}
