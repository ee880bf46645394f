/*
 * Runs the VPN connect path from the home screen through the service to the backend and gateway
 * that the test runner starts, then checks what each side shows. Tests pick apps and a country
 * through the tabs or the stores, tap connect, pass the started service intent on with
 * deliverStartedService and wait for the connection state. The builder shadow shows the tunnel's
 * apps and routes, the log and the account endpoints confirm the backend side, and the
 * notification manager shadow shows the status notice. Every test ends with resetVpn in finally
 * and clears any backend flag it set, since the backend state is shared by all tests.
 */
package ru.dalsanor.android.vpn

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import hev.htproxy.TProxyService
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.AppTestKit.awaitVpn
import ru.dalsanor.android.AppTestKit.createAccount
import ru.dalsanor.android.AppTestKit.deliverStartedService
import ru.dalsanor.android.AppTestKit.installApp
import ru.dalsanor.android.AppTestKit.launchMain
import ru.dalsanor.android.AppTestKit.openTab
import ru.dalsanor.android.AppTestKit.resetVpn
import ru.dalsanor.android.AppTestKit.signIn
import ru.dalsanor.android.AppTestKit.tap
import ru.dalsanor.android.AppTestKit.text
import ru.dalsanor.android.AppTestKit.waitUntil
import ru.dalsanor.android.R
import ru.dalsanor.android.stubs.HostTestRunner
import ru.dalsanor.android.stubs.server.StandInBackend
import ru.dalsanor.android.stubs.shadows.ShadowVpnServiceBuilder
import ru.dalsanor.android.ui.MainActivity
import ru.dalsanor.android.vpn.VpnConnectionState.Connected
import ru.dalsanor.android.vpn.VpnConnectionState.Disconnected
import ru.dalsanor.android.vpn.VpnConnectionState.Failed

@RunWith(HostTestRunner::class)
class VpnConnectTest {
    @Test
    fun connectRoutesTheSelectedAppThroughTheGatewayAndDisconnectReleasesTheSession() {
        // A null prepare result means VPN consent is already given, so no consent activity comes
        // before the service starts.
        ShadowVpnService.setPrepareResult(null)
        installApp("org.example.browser", "Browser")
        installApp("org.example.mail", "Mail")
        val activity = launchMain()
        signIn(activity, createAccount())
        // The token is read once so the backend can still be asked about this account after the
        // disconnect.
        val token = app.sessionStore.load()!!.sessionToken
        try {
            openTab(activity, R.id.appsFragment)
            tapRow(activity, R.id.appsList, "Browser")
            openTab(activity, R.id.countriesFragment)
            tapRow(activity, R.id.countriesList, "Амстердам")
            openTab(activity, R.id.homeFragment)
            waitUntil { text(activity, R.id.channelText) == "Амстердам" }

            tap(activity, R.id.connectButton)
            deliverStartedService()
            // Failed is awaited too, so a failed connect ends the wait and shows as a mismatch
            // instead of a timeout.
            assertEquals(Connected, awaitVpn(Connected, Failed))
            waitUntil { text(activity, R.id.statusText) == "Подключено" }
            assertEquals("VPN подключён", notification()?.extras?.getString(Notification.EXTRA_TEXT))
            val tun = ShadowVpnServiceBuilder.lastEstablished!!
            assertEquals(listOf("org.example.browser"), tun.allowedApplications)
            // Only the tapped app is allowed, and all of its IPv4 traffic is routed into the
            // tunnel.
            assertEquals(listOf("0.0.0.0/0"), tun.routes)
            assertTrue(TProxyService.TProxyIsRunning())
            // The backend granted the session for the country chosen, and holds it for this device.
            assertTrue(ShadowLog.getLogsForTag("DalsaNor").any { it.msg.startsWith("VPN_CONNECTED; country=NL;") })
            // One active device while connected, and zero again after the disconnect below, shows
            // the session was held and then released.
            assertEquals(1, app.authClient.getMe(token).activeVpnDeviceCount)
            // The health probe went through the local SOCKS server and the gateway, which counted it.
            waitUntil { app.authClient.getAccountActivity(token).downloadedBytes > 0 }

            tap(activity, R.id.connectButton)
            deliverStartedService()
            assertEquals(Disconnected, awaitVpn(Disconnected))
            waitUntil { text(activity, R.id.statusText) == "Отключено" }
            assertEquals(0, app.authClient.getMe(token).activeVpnDeviceCount)
            assertFalse(TProxyService.TProxyIsRunning())
            assertNull(notification())
        } finally {
            resetVpn()
        }
    }

    /** Connect is a toggle while the tunnel comes up: a tap on Home sends the disconnect at once. */
    @Test
    fun aTapWhileConnectingDisconnects() {
        ShadowVpnService.setPrepareResult(null)
        installApp("org.example.browser")
        app.appSelectionStore.selectedPackages = setOf("org.example.browser")
        val activity = launchMain()
        signIn(activity, createAccount())
        openTab(activity, R.id.homeFragment)
        // The latch holds backend requests until it is counted down, keeping the service in the
        // connecting state for the second tap.
        val slowBackend = CountDownLatch(1)
        StandInBackend.heldRequests = slowBackend
        try {
            tap(activity, R.id.connectButton)
            deliverStartedService()
            waitUntil { text(activity, R.id.statusText) == "Подключение…" }
            tap(activity, R.id.connectButton)
            // The second tap must queue the disconnect intent while the connect request is still
            // held.
            assertEquals(DalsaNorService.disconnectIntent(app).action, shadowOf(app).peekNextStartedService()?.action)
            // Releasing the latch lets the pending connect go on; the queued disconnect must still
            // end the state Disconnected with the proxy down.
            slowBackend.countDown()
            deliverStartedService()
            assertEquals(Disconnected, awaitVpn(Disconnected))
            assertFalse(TProxyService.TProxyIsRunning())
        } finally {
            // Counted down again in case an assertion failed before the release; a countDown on a
            // latch already at zero has no effect.
            StandInBackend.heldRequests = null
            slowBackend.countDown()
            resetVpn()
        }
    }

    /** Each failure of the service's own steps ends Failed, with its message mapped on Home, and nothing left held. */
    @Test
    fun serviceFailuresEndFailedWithTheirMessageOnHome() {
        ShadowVpnService.setPrepareResult(null)
        val activity = launchMain()
        try {
            // Not signed in: a connect that reaches the service anyway is refused.
            app.startService(DalsaNorService.connectIntent(app))
            deliverStartedService()
            assertConnectFailed(activity, R.string.error_sign_in_required)

            signIn(activity, createAccount())
            val token = app.sessionStore.load()!!.sessionToken
            openTab(activity, R.id.homeFragment)
            // Frankfurt is the channel shown once signed in without a country chosen.
            waitUntil { text(activity, R.id.channelText) == "Франкфурт" }

            // The only selected app is no longer installed.
            app.appSelectionStore.selectedPackages = setOf("org.example.gone")
            tap(activity, R.id.connectButton)
            deliverStartedService()
            assertConnectFailed(activity, R.string.error_no_apps_selected)

            // The backend refuses the session: the country went into maintenance after the catalog was read.
            installApp("org.example.browser")
            app.appSelectionStore.selectedPackages = setOf("org.example.browser")
            // NL is chosen while it is still listed, so the failure can only come from the backend
            // refusing the session.
            app.channelCatalog.selectedCountryId = "NL"
            StandInBackend.setChannelAvailability("NL", "Maintenance")
            tap(activity, R.id.connectButton)
            deliverStartedService()
            assertConnectFailed(activity, R.string.error_country_unavailable)

            // After all three failures no proxy, device session or notification may remain.
            assertFalse(TProxyService.TProxyIsRunning())
            assertEquals(0, app.authClient.getMe(token).activeVpnDeviceCount)
            assertNull(notification())
        } finally {
            // Restores NL on the shared backend so later tests can connect to it.
            StandInBackend.setChannelAvailability("NL", "Enabled")
            resetVpn()
        }
    }

    private fun assertConnectFailed(activity: MainActivity, message: Int) {
        assertEquals(Failed, awaitVpn(Failed, Connected))
        // The error text may lag behind the state, so it is awaited for up to 5000 ms without
        // failing; the next line then reports any mismatch with both texts.
        runCatching { waitUntil(5_000) { text(activity, R.id.errorText) == activity.getString(message) } }
        assertEquals(activity.getString(message), text(activity, R.id.errorText))
        assertEquals("Ошибка", text(activity, R.id.statusText))
    }

    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

    /** Taps the row of a list that shows [label], once it is listed. */
    private fun tapRow(activity: MainActivity, list: Int, label: String) {
        var row: View? = null
        waitUntil {
            val rows = activity.findViewById<RecyclerView>(list)
            // Only rows the RecyclerView has bound at this moment are searched; findViewsWithText
            // matches text as a case-insensitive substring, so a label contained in an earlier
            // row's text picks that row.
            row = (0 until rows.childCount).map { rows.getChildAt(it) }
                .firstOrNull { ArrayList<View>().apply { it.findViewsWithText(this, label, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
            row != null
        }
        row!!.performClick()
        // Idles the main looper so the click's effects are applied before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
