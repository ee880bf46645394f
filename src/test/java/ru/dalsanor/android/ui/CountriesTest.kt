/*
 * Checks the countries tab against the backend catalog and the rules for which country can be
 * chosen or connected. rows reads each attached list row into its name, status text and whether
 * its selected mark shows, in list order. The first test selects countries by tapping and checks
 * the choice in app.channelCatalog and on Home. The second calls ChannelAvailability.fromRaw and
 * LocustUiPresentation.canConnectToChannel directly, then turns DE and NL off in StandInBackend
 * and confirms that Home refuses to connect. Its finally block sets both back to Enabled.
 */
package ru.dalsanor.android.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.AppTestKit.createAccount
import ru.dalsanor.android.AppTestKit.launchMain
import ru.dalsanor.android.AppTestKit.openTab
import ru.dalsanor.android.AppTestKit.signIn
import ru.dalsanor.android.AppTestKit.tap
import ru.dalsanor.android.AppTestKit.text
import ru.dalsanor.android.AppTestKit.waitUntil
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.channels.ChannelAvailability
import ru.dalsanor.android.channels.VpnChannel
import ru.dalsanor.android.stubs.HostTestRunner
import ru.dalsanor.android.stubs.server.StandInBackend

@RunWith(HostTestRunner::class)
class CountriesTest {
    @Test
    fun backendCatalogIsListedAndAnAvailableCountryIsSelected() {
        val activity = launchMain()
        openTab(activity, R.id.countriesFragment)
        // The catalog loads asynchronously; Франкфурт showing first means the list has arrived.
        waitUntil { rows(activity).keys.firstOrNull() == "Франкфурт" }
        assertEquals(
            listOf("Франкфурт Доступен ✓", "Амстердам Доступен", "Хельсинки Временно недоступен", "Нью-Йорк Недоступен"),
            rows(activity).map { (name, row) -> "$name ${row.status}" + if (row.marked) " ✓" else "" },
        )

        rows(activity).getValue("Амстердам").view.performClick()
        waitUntil { rows(activity).getValue("Амстердам").marked }
        // Selection is exclusive: marking one country clears the previous mark.
        assertFalse(rows(activity).getValue("Франкфурт").marked)

        // A temporarily unavailable country opens a dialog instead of being selected, so Амстердам
        // stays the only mark.
        rows(activity).getValue("Хельсинки").view.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.startsWith("Страна временно недоступна"))
        assertEquals(listOf("Амстердам"), rows(activity).filterValues { it.marked }.keys.toList())
        // The stored choice is the country id NL, not the display name.
        assertEquals("NL", app.channelCatalog.selectedCountryId)

        openTab(activity, R.id.homeFragment)
        waitUntil { text(activity, R.id.channelText) == "Амстердам" }
        assertEquals("Доступен", text(activity, R.id.countryStatusText))
    }

    /** Only Enabled (read from the catalog's strings) with a country id is selectable; Home refuses the rest. */
    @Test
    fun onlyAnEnabledCountryCanBeSelectedOrConnected() {
        // Parsing trims and ignores case; an unknown value such as Retired, and null, fall back to
        // Disabled.
        for ((raw, expected) in listOf("Enabled" to ChannelAvailability.Enabled, " enabled " to ChannelAvailability.Enabled,
            "MAINTENANCE" to ChannelAvailability.Maintenance, "Disabled" to ChannelAvailability.Disabled,
            "Retired" to ChannelAvailability.Disabled, null to ChannelAvailability.Disabled)) {
            assertEquals(raw, expected, ChannelAvailability.fromRaw(raw))
        }
        // Only availability and countryId vary between the cases below; the other arguments stay
        // fixed.
        fun channel(availability: ChannelAvailability, countryId: String = "DE") = VpnChannel("de-1", "DE", "DE", countryId, availability, 1)
        assertTrue(LocustUiPresentation.canConnectToChannel(channel(ChannelAvailability.Enabled)))
        // A blank country id blocks connecting even when the channel is Enabled.
        assertFalse(LocustUiPresentation.canConnectToChannel(channel(ChannelAvailability.Enabled, countryId = " ")))
        assertFalse(LocustUiPresentation.canConnectToChannel(channel(ChannelAvailability.Maintenance)))
        assertFalse(LocustUiPresentation.canConnectToChannel(channel(ChannelAvailability.Disabled)))
        assertFalse(LocustUiPresentation.canConnectToChannel(null))

        // With no country available, Home names none and refuses to connect.
        val email = createAccount()
        try {
            StandInBackend.setChannelAvailability("DE", "Disabled")
            StandInBackend.setChannelAvailability("NL", "Maintenance")
            app.appSelectionStore.routingMode = VpnRoutingMode.WholeDevice
            val activity = launchMain()
            signIn(activity, email)
            openTab(activity, R.id.countriesFragment)
            // Франкфурт showing Недоступен means the changed catalog has reached the list.
            waitUntil { rows(activity)["Франкфурт"]?.status == "Недоступен" }
            assertTrue(rows(activity).values.none { it.marked })
            openTab(activity, R.id.homeFragment)
            // With nothing available, Home shows a dash instead of a country name.
            waitUntil { text(activity, R.id.channelText) == "—" }
            tap(activity, R.id.connectButton)
            assertEquals(activity.getString(R.string.error_country_unavailable), text(activity, R.id.errorText))
            // No service start was queued, so the refusal came before any VPN start.
            assertEquals(null, shadowOf(app).nextStartedService)
        } finally {
            // Sets both countries back to Enabled, the state the first test expects.
            StandInBackend.setChannelAvailability("DE", "Enabled")
            StandInBackend.setChannelAvailability("NL", "Enabled")
        }
    }

    private class Row(val view: View, val status: String, val marked: Boolean)

    private fun rows(activity: MainActivity): Map<String, Row> {
        val list = activity.findViewById<RecyclerView>(R.id.countriesList)
        /**
         * associate keeps insertion order, so iteration follows the on-screen order the first test
         * compares against; rows with a duplicate name would collapse into one.
         */
        return (0 until list.childCount).map { list.getChildAt(it) }.associate { row ->
            row.findViewById<TextView>(R.id.countryName).text.toString() to Row(
                row,
                row.findViewById<TextView>(R.id.countryStatus).text.toString(),
                row.findViewById<View>(R.id.countrySelectedMark).visibility == View.VISIBLE,
            )
        }
    }
}
