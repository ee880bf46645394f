/*
 * Drives the sign-in, registration and recovery screens reached from the account tab and checks
 * what ends up in app.sessionStore and on the server. Requests finish asynchronously, so each flow
 * types, taps and then waits; tapAndExpect ties a tap to the error or status text it should
 * produce. Email codes come from StandInBackend.lastEmailCode and captcha answers from
 * captchaAnswer, so registration and recovery run end to end. A sign-in counts as done when a
 * session is stored and the login button has left the screen. The last test leaves each screen
 * mid-request.
 */
package ru.dalsanor.android.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.AppTestKit.captchaAnswer
import ru.dalsanor.android.AppTestKit.createAccount
import ru.dalsanor.android.AppTestKit.launchMain
import ru.dalsanor.android.AppTestKit.newEmail
import ru.dalsanor.android.AppTestKit.openTab
import ru.dalsanor.android.AppTestKit.tap
import ru.dalsanor.android.AppTestKit.tapThenLeave
import ru.dalsanor.android.AppTestKit.text
import ru.dalsanor.android.AppTestKit.type
import ru.dalsanor.android.AppTestKit.waitUntil
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.stubs.HostTestRunner
import ru.dalsanor.android.stubs.server.StandInBackend

@RunWith(HostTestRunner::class)
class SignInTest {
    /**
     * Each test reaches Login from the account tab through loginButton.
     */
    private fun openLogin(activity: MainActivity) {
        openTab(activity, R.id.accountFragment)
        tap(activity, R.id.loginButton)
    }

    /** Taps [button] and waits until [message] shows in [errorView]. */
    private fun tapAndExpect(activity: MainActivity, button: Int, errorView: Int, message: String) {
        tap(activity, button)
        waitUntil { text(activity, errorView) == message }
    }

    /**
     * Checks whether the view is currently attached to the activity, which tells which screen is
     * showing.
     */
    private fun onScreen(activity: MainActivity, id: Int) = activity.findViewById<View>(id) != null

    @Test
    fun signsInWithEmailAndPasswordAndBindsTheDevice() {
        val email = createAccount()
        val activity = launchMain()
        openLogin(activity)
        type(activity, R.id.emailInput, email)
        type(activity, R.id.passwordInput, "wrong-password")
        // A wrong password shows an error and stores no session.
        tapAndExpect(activity, R.id.emailLoginButton, R.id.loginError, "Неверный email или пароль.")
        assertNull(app.sessionStore.load())

        type(activity, R.id.passwordInput, "password-1")
        tap(activity, R.id.emailLoginButton)
        // Requires both a saved session and the login screen gone, so the whole flow has finished,
        // not just the request.
        waitUntil { app.sessionStore.load() != null && !onScreen(activity, R.id.emailLoginButton) }
        val session = app.sessionStore.load()!!
        assertEquals(email, session.email)
        // Signing in also binds the device: a device session token is stored, and the server
        // reports the same registered device id.
        assertNotNull(session.deviceSessionToken)
        val me = app.authClient.getMe(session.sessionToken)
        assertTrue(me.isDeviceBound)
        assertEquals(session.registeredDeviceId, me.registeredDeviceId)
        waitUntil { text(activity, R.id.accountEmail) == email }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signedInPanel).visibility)
    }

    @Test
    fun signsInWithAConnectionCode() {
        val email = createAccount()
        // The code is fetched through a separate direct login, then entered in the UI.
        val code = app.authClient.getConnectionCode(app.authClient.login(email, "password-1").sessionToken)
        val activity = launchMain()
        openLogin(activity)
        tap(activity, R.id.tabCode)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.codePanel).visibility)
        type(activity, R.id.codeInput, code)
        tap(activity, R.id.codeLoginButton)
        waitUntil { app.sessionStore.load() != null && !onScreen(activity, R.id.emailLoginButton) }
        val session = app.sessionStore.load()!!
        assertEquals(email, session.email)
        assertTrue(app.authClient.getMe(session.sessionToken).isDeviceBound)
    }

    @Test
    fun registersThenTheFirstLoginOffersRoutingOnboarding() {
        val email = newEmail()
        val activity = launchMain()
        openLogin(activity)
        tap(activity, R.id.registerLink)
        waitUntil { text(activity, R.id.captchaQuestion).isNotBlank() }
        type(activity, R.id.registerEmail, email)
        val spent = text(activity, R.id.captchaQuestion)
        // The answer -1 is expected to be refused, and the screen shows the raw status HTTP 400.
        type(activity, R.id.captchaAnswer, "-1")
        tapAndExpect(activity, R.id.sendCodeButton, R.id.registerError, "HTTP 400")
        // The refused answer spends the challenge; the screen loads another (its question rarely repeats).
        val refusedAt = System.currentTimeMillis()
        // The two-second cap stops the wait from failing when the new question happens to match
        // the spent one.
        waitUntil { text(activity, R.id.captchaQuestion) != spent || System.currentTimeMillis() - refusedAt > 2_000 }
        // The answer is computed from whatever question is shown now, new or repeated.
        type(activity, R.id.captchaAnswer, captchaAnswer(text(activity, R.id.captchaQuestion)))
        tapAndExpect(activity, R.id.sendCodeButton, R.id.registerError, "Код отправлен на email.")
        type(activity, R.id.verificationCode, StandInBackend.lastEmailCode(email)!!)
        type(activity, R.id.registerPassword, "password-1")
        tap(activity, R.id.registerConfirm)
        // Completing registration returns to the login screen rather than signing in.
        waitUntil { onScreen(activity, R.id.emailLoginButton) }

        type(activity, R.id.emailInput, email)
        type(activity, R.id.passwordInput, "password-1")
        tap(activity, R.id.emailLoginButton)
        // The first login of a new account opens the routing onboarding dialog, and
        // onboardingStore marks it pending for that user.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("RoutingOnboardingDialog") != null }
        assertEquals(email, app.sessionStore.load()!!.email)
        assertTrue(app.onboardingStore.isPending(app.sessionStore.load()!!.userId))
    }

    @Test
    fun recoversThePasswordThenSignsInWithTheNewOne() {
        val email = createAccount()
        val activity = launchMain()
        openLogin(activity)
        tap(activity, R.id.recoveryLink)
        waitUntil { text(activity, R.id.recoveryCaptchaQuestion).isNotBlank() }
        type(activity, R.id.recoveryEmail, email)
        type(activity, R.id.recoveryCaptchaAnswer, captchaAnswer(text(activity, R.id.recoveryCaptchaQuestion)))
        // Recovery has its own captcha and code fields but ends in the same sent-code message as
        // registration.
        tapAndExpect(activity, R.id.recoverySendCode, R.id.recoveryError, "Код отправлен на email.")
        type(activity, R.id.recoveryVerificationCode, StandInBackend.lastEmailCode(email)!!)
        type(activity, R.id.recoveryNewPassword, "password-2")
        tap(activity, R.id.recoveryConfirm)
        waitUntil { onScreen(activity, R.id.emailLoginButton) }

        type(activity, R.id.emailInput, email)
        type(activity, R.id.passwordInput, "password-2")
        tap(activity, R.id.emailLoginButton)
        waitUntil { app.sessionStore.load() != null && !onScreen(activity, R.id.emailLoginButton) }
        // After recovery the old password is refused with InvalidCredentials.
        val refused = runCatching { app.authClient.login(email, "password-1") }.exceptionOrNull()
        assertEquals(LocustAuthException.Kind.InvalidCredentials, (refused as LocustAuthException).kind)
    }

    /** Leaving Login, Register or Recovery while its request runs: the late answer neither crashes nor signs in. */
    @Test
    fun leavingAScreenWhileItsRequestRunsKeepsTheAppRunning() {
        val email = createAccount()
        val activity = launchMain()
        openLogin(activity)
        type(activity, R.id.emailInput, email)
        type(activity, R.id.passwordInput, "password-1")
        // The login answer arrives after the screen is left and must not store a session.
        tapThenLeave(activity, R.id.emailLoginButton)
        assertNull(app.sessionStore.load())

        tap(activity, R.id.loginButton)
        tap(activity, R.id.registerLink)
        waitUntil { text(activity, R.id.captchaQuestion).isNotBlank() }
        type(activity, R.id.registerEmail, newEmail())
        type(activity, R.id.captchaAnswer, captchaAnswer(text(activity, R.id.captchaQuestion)))
        tapThenLeave(activity, R.id.sendCodeButton)

        tap(activity, R.id.recoveryLink)
        waitUntil { text(activity, R.id.recoveryCaptchaQuestion).isNotBlank() }
        type(activity, R.id.recoveryEmail, email)
        type(activity, R.id.recoveryCaptchaAnswer, captchaAnswer(text(activity, R.id.recoveryCaptchaQuestion)))
        tapThenLeave(activity, R.id.recoverySendCode)
        // After all three late answers the login screen is still showing, so none of them moved
        // the app elsewhere.
        assertTrue(onScreen(activity, R.id.emailLoginButton))
    }
}
