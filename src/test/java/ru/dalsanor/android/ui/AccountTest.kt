/*
 * Checks the signed-in account screen of MainActivity: profile and subscription text, the
 * connection code panel, and the device list with its revoke actions. Each test creates an
 * account, launches the activity and signs in, then waits for views that load asynchronously
 * before asserting on their text. Server effects are confirmed by calling app.authClient directly,
 * for example that a revoked device's token now gets Unauthorized. deviceRows reads the devices
 * container by child position. confirmDialog presses the latest dialog's positive button and
 * drains the main looper so the confirmed action starts.
 */
package ru.dalsanor.android.ui

import android.content.ClipboardManager
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.AppTestKit.createAccount
import ru.dalsanor.android.AppTestKit.launchMain
import ru.dalsanor.android.AppTestKit.signIn
import ru.dalsanor.android.AppTestKit.tap
import ru.dalsanor.android.AppTestKit.text
import ru.dalsanor.android.AppTestKit.waitUntil
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.stubs.HostTestRunner

@RunWith(HostTestRunner::class)
class AccountTest {
    @Test
    fun showsProfileSubscriptionDevicesTrafficAndLoginHistory() {
        val email = createAccount()
        val activity = launchMain()
        signIn(activity, email)
        val history = activity.findViewById<ViewGroup>(R.id.activityContainer)
        // The login history and the device list load separately, so the test waits on both to keep
        // the assertions below from reading empty views.
        waitUntil { history.childCount > 0 && text(activity, R.id.devicesText).isNotEmpty() }

        assertEquals(email, text(activity, R.id.accountEmail))
        assertEquals("Тариф: free", text(activity, R.id.subscriptionPlan))
        assertEquals("Статус: Active", text(activity, R.id.subscriptionStatus))
        assertEquals("Подписка: Free", text(activity, R.id.subscriptionExpires))
        assertEquals("Устройства: 1 / 3", text(activity, R.id.devicesText))
        assertEquals("Активные VPN: 0 / 1", text(activity, R.id.activeVpnText))
        // A new account has moved no traffic, so each figure renders as zero bytes.
        assertEquals("↓ 0 Б  ↑ 0 Б\nВсего: 0 Б", text(activity, R.id.trafficText))
        assertEquals(listOf("Android · это устройство"), deviceRows(activity).map { it.title })
        assertEquals(1, history.childCount)
        // The start of the history row varies, so only its device and login-method suffix is
        // checked.
        assertTrue((history.getChildAt(0) as TextView).text.endsWith(" · Android · Password"))
    }

    @Test
    fun connectionCodeIsRevealedCopiedAndRegenerated() {
        val email = createAccount()
        val activity = launchMain()
        signIn(activity, email)
        // The code starts masked; a leading bullet shows it has loaded and is hidden.
        waitUntil { text(activity, R.id.connectionCodeValue).startsWith("•") }
        assertEquals("Показать", text(activity, R.id.connectionCodeReveal))

        tap(activity, R.id.connectionCodeReveal)
        val code = text(activity, R.id.connectionCodeValue)
        assertEquals("Скрыть", text(activity, R.id.connectionCodeReveal))
        // The revealed text must be a working code: logging in with it yields the same account.
        assertEquals(email, app.authClient.loginWithConnectionCode(code).email)

        tap(activity, R.id.connectionCodeCopy)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())

        tap(activity, R.id.connectionCodeReveal)
        // Hiding again shows one bullet per character, so the mask is as long as the code.
        assertEquals("•".repeat(code.length), text(activity, R.id.connectionCodeValue))
        tap(activity, R.id.connectionCodeRegenerate)
        confirmDialog()
        // After regeneration the panel shows the new code unmasked, so the wait is for an unmasked
        // value that differs from the old one.
        waitUntil { text(activity, R.id.connectionCodeValue).let { !it.startsWith("•") && it != code } }
        val fresh = text(activity, R.id.connectionCodeValue)
        // The old code must now be refused with InvalidConnectionCode, while the fresh one still
        // logs in.
        val refused = runCatching { app.authClient.loginWithConnectionCode(code) }.exceptionOrNull()
        assertEquals(LocustAuthException.Kind.InvalidConnectionCode, (refused as LocustAuthException).kind)
        assertEquals(email, app.authClient.loginWithConnectionCode(fresh).email)
    }

    @Test
    fun revokesAnotherDeviceThenAllOthers() {
        val email = createAccount()
        val phone = otherDevice(email, "Телефон")
        val tablet = otherDevice(email, "Планшет")
        val activity = launchMain()
        signIn(activity, email)
        // Three rows: the two other devices and this one.
        waitUntil { deviceRows(activity).size == 3 }
        // Rows of other devices carry a revoke button; this device's row, listed last, has none.
        assertEquals(listOf(true, true, false), deviceRows(activity).map { it.button != null })

        deviceRows(activity).first { it.title == "Телефон" }.button!!.performClick()
        confirmDialog()
        waitUntil { deviceRows(activity).any { it.title == "Телефон · неактивно" } }
        // A revoked device stays listed, marked inactive, and loses its button.
        assertEquals(null, deviceRows(activity).first { it.title.startsWith("Телефон") }.button)
        assertUnauthorized(phone)
        // Revoking one device must leave the other's session valid; getMe throwing here would fail
        // the test.
        app.authClient.getMe(tablet)

        tap(activity, R.id.revokeOthersButton)
        confirmDialog()
        waitUntil { deviceRows(activity).any { it.title == "Планшет · неактивно" } }
        assertUnauthorized(tablet)
        // Revoking all others keeps this device's own session working.
        assertEquals(email, app.authClient.getMe(app.sessionStore.load()!!.sessionToken).email)
        assertEquals("Android · это устройство", deviceRows(activity).last().title)
    }

    private class DeviceRow(val title: String, val button: Button?)

    /**
     * Only LinearLayout children count as rows. Child 0 is the title and child 2 the optional
     * button; getChildAt returns null past the last child, so a row with fewer than three children
     * yields no button.
     */
    private fun deviceRows(activity: MainActivity): List<DeviceRow> {
        val container = activity.findViewById<ViewGroup>(R.id.devicesContainer)
        return (0 until container.childCount).mapNotNull { container.getChildAt(it) as? LinearLayout }.map { row ->
            DeviceRow((row.getChildAt(0) as TextView).text.toString(), row.getChildAt(2) as Button?)
        }
    }

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted, so the following waitUntil sees
        // it under way.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertUnauthorized(token: String) {
        val error = runCatching { app.authClient.getMe(token) }.exceptionOrNull()
        assertEquals(LocustAuthException.Kind.Unauthorized, (error as LocustAuthException).kind)
    }

    /**
     * Another device of the same account: it signs in and binds its key; then this device's key is dropped,
     * so that the app's next bind comes with a key of its own. Returns the other device's session token.
     */
    private fun otherDevice(email: String, name: String): String {
        // Logging in directly through authClient gives this other device its own session without
        // touching the activity.
        val token = app.authClient.login(email, "password-1").sessionToken
        app.authClient.bindDevice(token, name)
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("ru.dalsanor.android.device.identity.v1")
        return token
    }
}
