/*
 * Drives the main activity through two account actions and checks the result in the stored session
 * and on the server through app.authClient. Each test creates an account, signs in through the UI
 * and acts by a tap. It then calls the auth client directly to see what the server now accepts or
 * refuses. The refusal helper turns a failed call into its LocustAuthException kind, so a test
 * compares the reason instead of catching exceptions.
 */
package ru.dalsanor.android.ui

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.AppTestKit.createAccount
import ru.dalsanor.android.AppTestKit.launchMain
import ru.dalsanor.android.AppTestKit.signIn
import ru.dalsanor.android.AppTestKit.tap
import ru.dalsanor.android.AppTestKit.waitUntil
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.stubs.HostTestRunner

@RunWith(HostTestRunner::class)
class AccountSecurityTest {
    /**
     * Returns null both when the call succeeds and when it throws something other than
     * LocustAuthException, so a null result does not by itself mean success.
     */
    private fun refusal(call: () -> Unit): LocustAuthException.Kind? =
        (runCatching(call).exceptionOrNull() as? LocustAuthException)?.kind

    /**
     * Collects every EditText under view depth-first in child order; the password test
     * destructures the first two, so the dialog must lay out the current-password field before the
     * new one.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun changesThePasswordFromTheAccountDialog() {
        val email = createAccount()
        val activity = launchMain()
        signIn(activity, email)
        // Captured before the change so the assertion below can show that changing the password
        // keeps the same stored session.
        val session = app.sessionStore.load()

        tap(activity, R.id.changePasswordButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (current, next) = editTexts(dialog.window!!.decorView)
        current.setText("password-1")
        next.setText("password-2")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The change finishes asynchronously; the toast marks completion before the login checks
        // run.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Пароль изменён" }

        assertEquals(session, app.sessionStore.load())
        app.authClient.login(email, "password-2")
        // The new password logged in without throwing above, and the old one must now be refused
        // with InvalidCredentials.
        assertEquals(LocustAuthException.Kind.InvalidCredentials, refusal { app.authClient.login(email, "password-1") })
    }

    @Test
    fun logoutClearsTheSessionAndEndsItOnTheServer() {
        val activity = launchMain()
        signIn(activity, createAccount())
        // Read before logout, because logout clears the store and the server-side check below
        // still needs the token.
        val token = app.sessionStore.load()!!.sessionToken

        tap(activity, R.id.logoutButton)
        assertNull(app.sessionStore.load())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.signedOutPanel).visibility)
        // Polled rather than asserted once: the local store is empty right after the tap, but the
        // server-side end of the session may land later, and until then getMe still succeeds.
        waitUntil { refusal { app.authClient.getMe(token) } == LocustAuthException.Kind.Unauthorized }
    }
}
