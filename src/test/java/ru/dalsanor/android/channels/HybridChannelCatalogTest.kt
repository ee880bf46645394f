/*
 * Checks that HybridChannelCatalog serves its packaged list until a backend load succeeds, and
 * that the selection falls back to the first selectable country. Lists are compared as
 * "countryId:availability" strings, and blocking loads run on Dispatchers.IO inside runBlocking.
 */
package ru.dalsanor.android.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.stubs.HostTestRunner

@RunWith(HostTestRunner::class)
class HybridChannelCatalogTest {
    private fun ids(channels: List<VpnChannel>) = channels.joinToString(" ") { "${it.countryId}:${it.availability}" }

    private fun <T> offMain(block: () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    /**
     * The two lists differ in FI's availability and in the last entry, so the test can tell which
     * source answered.
     */
    private val packaged = "DE:Enabled NL:Enabled FI:Enabled SE:Maintenance"
    private val backend = "DE:Enabled NL:Enabled FI:Maintenance US:Disabled"

    @Test
    fun packagedCatalogStandsInUntilTheBackendAnswers() {
        // When the backend is unreachable, the refresh returns the packaged list.
        val unreachable = HybridChannelCatalog(app, "https://localhost:1")
        assertEquals(packaged, ids(offMain { unreachable.refreshBlocking() }))

        val catalog = HybridChannelCatalog(app, app.config.apiBaseUrl)
        // The main thread never waits on the network: it gets the packaged list until a load has run.
        assertEquals(packaged, ids(catalog.list()))
        assertEquals(backend, ids(offMain { catalog.ensureRemoteLoadedBlocking() }))
        assertEquals(backend, ids(catalog.list()))
    }

    @Test
    fun selectionFallsBackToTheFirstSelectableCountry() {
        val catalog = HybridChannelCatalog(app, app.config.apiBaseUrl)
        offMain { catalog.ensureRemoteLoadedBlocking() }
        // With nothing selected, DE is chosen, the first selectable country.
        assertEquals("DE", catalog.selectedCountryId)
        catalog.selectedCountryId = "NL"
        assertEquals("NL", catalog.selectedCountryId)
        // FI is under Maintenance and XX is not listed; either one gives DE and not the earlier
        // choice, NL.
        for (unselectable in listOf("FI", "XX")) {
            catalog.selectedCountryId = unselectable
            assertEquals(unselectable, "DE", catalog.selectedCountryId)
        }
    }
}
