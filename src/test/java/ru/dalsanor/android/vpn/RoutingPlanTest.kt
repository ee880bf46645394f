/*
 * Checks how the allowed-apps plan follows the shared selection store: the app's own package and
 * uninstalled ones are dropped, an empty result is refused with a message, and whole-device mode
 * ignores the selection.
 */
package ru.dalsanor.android.vpn

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.stubs.HostTestRunner

@RunWith(HostTestRunner::class)
class RoutingPlanTest {
    /**
     * The app itself counts as installed, so its absence from the plan comes from the planner and
     * not from this filter.
     */
    private val installed = setOf("org.example.mail", "org.example.maps", app.packageName)

    private fun plan(): String {
        val result = VpnBuilderConfigurator.planAllowedPackages(app.appSelectionStore, app.packageName) { it in installed }
        // Each outcome becomes one string, success as the mode plus sorted packages and failure as
        // its message, so every step compares a single value.
        return result.fold({ "${it.mode} ${it.allowedPackages.sorted()}" }, { it.message!! })
    }

    @Test
    fun selectedAppsAreRoutedWithoutSelfOrUninstalledOnesAndWholeDeviceIgnoresTheSelection() {
        val store = app.appSelectionStore
        assertEquals("Select at least one application before connecting.", plan())
        store.selectedPackages = setOf(app.packageName, "org.example.gone")
        assertEquals("None of the selected applications are installed.", plan())
        store.selectedPackages = setOf("org.example.maps", app.packageName, "org.example.gone", "org.example.mail")
        assertEquals("SelectedAppsOnly [org.example.mail, org.example.maps]", plan())
        store.routingMode = VpnRoutingMode.WholeDevice
        assertEquals("WholeDevice []", plan())
        store.selectedPackages = emptySet()
        assertEquals("WholeDevice []", plan())
    }
}
