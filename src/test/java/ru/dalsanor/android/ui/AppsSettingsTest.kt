/*
 * Checks the apps and settings tabs: listing, searching and selecting installed apps, keeping the
 * routing mode, and reconnecting the VPN when the mode changes while connected. Apps added with
 * installApp appear in the RecyclerView, which rows reads by each attached child's label.
 * Selections are checked against app.appSelectionStore and the counts on the settings and home
 * tabs. The reconnect test connects from the home tab, delivers each service start by hand, waits
 * on awaitVpn for each state and inspects the last established builder for the routed apps. Its
 * finally block calls resetVpn.
 */
package ru.dalsanor.android.ui

import android.content.DialogInterface
import android.os.Looper
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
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
import ru.dalsanor.android.AppTestKit.type
import ru.dalsanor.android.AppTestKit.waitUntil
import ru.dalsanor.android.BuildConfig
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.stubs.HostTestRunner
import ru.dalsanor.android.stubs.shadows.ShadowVpnServiceBuilder
import ru.dalsanor.android.vpn.VpnConnectionState

@RunWith(HostTestRunner::class)
class AppsSettingsTest {
    @Test
    @Config(qualifiers = "h1000dp")
    fun installedAppsAreListedSearchedFilteredSelectedAndCleared() {
        installApp("org.example.mail", "Почта")
        installApp("org.example.maps", "Карты")
        installApp("org.example.launcher", "Системный лаунчер", system = true)
        val activity = launchMain()
        openTab(activity, R.id.appsFragment)
        // System apps are hidden by default, so only the two user apps appear, Карты before Почта.
        waitUntil { labels(activity) == listOf("Карты", "Почта") }

        // The query matches after trimming and regardless of case: "  ПОЧ " still finds Почта.
        search(activity, "  ПОЧ ")
        assertEquals(listOf("Почта"), labels(activity))
        // The package-name prefix matches all three apps, but the system launcher shows only once
        // appsShowSystem is tapped.
        search(activity, "org.example")
        tap(activity, R.id.appsShowSystem)
        assertEquals(listOf("Карты", "Почта", "Системный лаунчер"), labels(activity))

        // Tapping a row toggles its app; the store keeps package names, not labels.
        rows(activity).getValue("Карты").performClick()
        rows(activity).getValue("Почта").performClick()
        assertEquals(setOf("org.example.maps", "org.example.mail"), app.appSelectionStore.selectedPackages)
        assertEquals("Выбрано приложений: 2", text(activity, R.id.appsSelectedCount))
        openTab(activity, R.id.settingsFragment)
        assertEquals("Выбрано приложений: 2", text(activity, R.id.appsCountText))
        openTab(activity, R.id.homeFragment)
        // Home fills its summary asynchronously, so the value is awaited rather than read at once.
        waitUntil { text(activity, R.id.appsSummary) == "Только выбранные приложения · 2" }

        openTab(activity, R.id.appsFragment)
        // Waits for the list to be shown again with its two rows before checking that their boxes
        // stayed checked.
        waitUntil { labels(activity).size == 2 }
        assertTrue(checkBoxes(activity).all { it.isChecked })
        tap(activity, R.id.appsClear)
        assertEquals(emptySet<String>(), app.appSelectionStore.selectedPackages)
        assertEquals("Выбрано приложений: 0", text(activity, R.id.appsSelectedCount))
        assertTrue(checkBoxes(activity).none { it.isChecked })
    }

    @Test
    fun routingModeIsKeptAndAboutShowsTheVersion() {
        val activity = launchMain()
        openTab(activity, R.id.settingsFragment)
        // Selected apps is the mode checked on a fresh install.
        assertTrue(activity.findViewById<RadioButton>(R.id.modeSelectedApps).isChecked)
        tap(activity, R.id.modeWholeDevice)
        assertEquals(VpnRoutingMode.WholeDevice, app.appSelectionStore.routingMode)
        // Switching while disconnected applies at once, with no reconnect dialog.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("Версия ${BuildConfig.VERSION_NAME}", text(activity, R.id.versionText))
        tap(activity, R.id.aboutButton)
        assertEquals("Android ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", text(activity, R.id.aboutVersion))

        // A second launch must restore whole-device mode from the store.
        val again = launchMain()
        openTab(again, R.id.settingsFragment)
        assertTrue(again.findViewById<RadioButton>(R.id.modeWholeDevice).isChecked)
        openTab(again, R.id.homeFragment)
        waitUntil { text(again, R.id.appsSummary) == "Весь телефон через VPN" }
    }

    @Test
    fun switchingTheModeWhileConnectedReconnectsInTheNewMode() {
        val email = createAccount()
        installApp("org.example.browser", "Браузер")
        app.appSelectionStore.selectedPackages = setOf("org.example.browser")
        // With a null prepare result VpnService.prepare reports permission already granted, so
        // connecting needs no consent screen.
        ShadowVpnService.setPrepareResult(null)
        val activity = launchMain()
        signIn(activity, email)
        try {
            openTab(activity, R.id.homeFragment)
            tap(activity, R.id.connectButton)
            deliverStartedService()
            assertEquals(VpnConnectionState.Connected, awaitVpn(VpnConnectionState.Connected, VpnConnectionState.Failed))
            // In selected-apps mode only the chosen package is allowed into the tunnel.
            assertEquals(listOf("org.example.browser"), ShadowVpnServiceBuilder.lastEstablished!!.allowedApplications)

            // While connected, Home's mascot animates: the screen moves on only as the clock moves.
            openTab(activity, R.id.settingsFragment)
            moveClock()
            tap(activity, R.id.modeWholeDevice)
            moveClock()
            // Changing the mode while connected asks before reconnecting instead of applying at
            // once.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Чтобы применить новый режим, нужно переподключить VPN.",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            moveClock()
            // Confirming reconnects through two service starts: the first ends the current tunnel,
            // the second brings up one in the new mode.
            deliverStartedService()
            awaitVpn(VpnConnectionState.Disconnected)
            deliverStartedService()
            assertEquals(VpnConnectionState.Connected, awaitVpn(VpnConnectionState.Connected, VpnConnectionState.Failed))
            val tun = ShadowVpnServiceBuilder.lastEstablished!!
            // In whole-device mode no allow list is set, and the app's own package is the only
            // disallowed one.
            assertEquals(emptyList<String>(), tun.allowedApplications)
            assertEquals(listOf(app.packageName), tun.disallowedApplications)
        } finally {
            // Runs even when an assertion fails, so a live VPN does not carry into later tests.
            resetVpn()
        }
    }

    /**
     * Advances the main looper clock by one second and runs all that falls due; idle() alone runs
     * only what is due now.
     */
    private fun moveClock() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun search(activity: MainActivity, query: String) {
        type(activity, R.id.appsSearch, query)
        // Filtering is posted to the main looper; idling applies it before rows are read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Keyed by label, so two attached rows with the same label would collapse into one entry.
     */
    private fun rows(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.appsList).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.findViewById<TextView>(R.id.appLabel).text.toString() }
    }

    private fun labels(activity: MainActivity) = rows(activity).keys.toList()

    private fun checkBoxes(activity: MainActivity) = rows(activity).values.map { it.findViewById<CheckBox>(R.id.appSelected) }
}
