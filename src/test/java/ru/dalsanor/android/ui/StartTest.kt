/*
 * Launches the main activity and checks that it opens on home with the header and bottom
 * navigation shown, that each tab shows a view of its own screen, and that the account tab's login
 * button leads to a screen that hides both bars.
 */
package ru.dalsanor.android.ui

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.dalsanor.android.AppTestKit.launchMain
import ru.dalsanor.android.AppTestKit.openTab
import ru.dalsanor.android.AppTestKit.tap
import ru.dalsanor.android.R
import ru.dalsanor.android.stubs.HostTestRunner

@RunWith(HostTestRunner::class)
class StartTest {
    @Test
    fun startsOnHomeAndEachTabOpensItsScreen() {
        val activity = launchMain()
        assertNotNull(activity.findViewById(R.id.connectButton))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.topHeader).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_nav).visibility)

        // Home is listed last, so the loop also checks the return to the start screen after
        // visiting every other tab.
        for ((tab, view) in listOf(
            R.id.countriesFragment to R.id.countriesList,
            R.id.appsFragment to R.id.appsList,
            R.id.settingsFragment to R.id.routingModeGroup,
            R.id.accountFragment to R.id.signedOutPanel,
            R.id.homeFragment to R.id.connectButton,
        )) {
            openTab(activity, tab)
            assertNotNull(activity.findViewById(view))
        }

        openTab(activity, R.id.accountFragment)
        tap(activity, R.id.loginButton)
        assertNotNull(activity.findViewById(R.id.emailLoginButton))
        // The login screen hides both bars, unlike each tab screen checked above.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.topHeader).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_nav).visibility)
    }
}
