/*
 * Drives the routing onboarding dialog on a launched MainActivity and checks
 * AccountOnboardingStore. The first test marks a signed-in user's guide pending and walks the
 * three pages forward and back to completion. It then checks that the next launch does not show
 * the guide, while Settings still opens it on page one. The second test uses the store alone:
 * state is kept per trimmed user id and per version, a blank id is never shown, and a completed
 * version is never lowered.
 */
package ru.dalsanor.android.onboarding

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.AppTestKit.createAccount
import ru.dalsanor.android.AppTestKit.launchMain
import ru.dalsanor.android.AppTestKit.openTab
import ru.dalsanor.android.AppTestKit.signIn
import ru.dalsanor.android.AppTestKit.tap
import ru.dalsanor.android.R
import ru.dalsanor.android.stubs.HostTestRunner
import ru.dalsanor.android.ui.MainActivity

@RunWith(HostTestRunner::class)
class RoutingOnboardingTest {
    @Test
    fun threePagesCompletionIsKeptForTheUserAndSettingsReopensIt() {
        // Signs in first, so that a stored session provides the user id that the store is keyed
        // by.
        signIn(launchMain(), createAccount())
        val userId = app.sessionStore.load()!!.userId
        // Pending, as the first login after registration leaves it: the next start offers the guide.
        app.onboardingStore.markRoutingOnboardingPending(userId)
        // Only a new launch reads the pending mark, so the dialog shows up without any tap.
        val activity = launchMain()
        val dialog = dialogView(activity)!!
        assertEquals(1, page(dialog))
        // On the first page there is no Back button.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.backButton).visibility)
        click(dialog, R.id.primaryButton)
        assertEquals(2, page(dialog))
        // Back returns one page, and the next two taps then move forward to page 3.
        click(dialog, R.id.backButton)
        assertEquals(1, page(dialog))
        click(dialog, R.id.primaryButton)
        click(dialog, R.id.primaryButton)
        assertEquals(3, page(dialog))
        // On the last page Skip is hidden and the primary button reads "Начать", which finishes
        // the guide.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.skipButton).visibility)
        assertEquals("Начать", dialog.findViewById<TextView>(R.id.primaryButton).text.toString())
        click(dialog, R.id.primaryButton)
        // Finishing dismisses the dialog and records the current version as completed.
        assertNull(dialogView(activity))
        assertEquals(AccountOnboardingStore.ROUTING_ONBOARDING_VERSION, app.onboardingStore.completedVersion(userId))
        assertFalse(app.onboardingStore.isPending(userId))

        // Not offered again on the next start; "how it works" in Settings opens it on its first page.
        val next = launchMain()
        // The guide is not shown automatically again once this version is completed.
        assertNull(dialogView(next))
        openTab(next, R.id.settingsFragment)
        tap(next, R.id.howLocustWorksButton)
        val manual = dialogView(next)!!
        assertEquals(1, page(manual))
        // Close dismisses a manually opened guide.
        click(manual, R.id.closeButton)
        assertNull(dialogView(next))
    }

    @Test
    fun pendingAndCompletionAreKeptPerUserAndVersion() {
        val store = AccountOnboardingStore(app)
        store.markRoutingOnboardingPending("user-a")
        // Padded ids match the trimmed id, and a pending mark applies only to its own user.
        assertTrue(store.shouldAutoShowRoutingOnboarding(" user-a "))
        assertFalse(store.shouldAutoShowRoutingOnboarding("user-b"))
        // A blank id is never shown, even after it is marked pending.
        store.markRoutingOnboardingPending(" ")
        assertFalse(store.shouldAutoShowRoutingOnboarding(" "))

        store.markRoutingOnboardingCompleted("user-a")
        assertFalse(store.shouldAutoShowRoutingOnboarding("user-a"))
        // A completed version never turns pending again; a newer one does.
        store.markRoutingOnboardingPending("user-a")
        assertFalse(store.isPending("user-a"))
        // Marking version 2 pending works, because only version 1 was completed.
        store.markRoutingOnboardingPending("user-a", version = 2)
        assertTrue(store.shouldAutoShowRoutingOnboarding("user-a", version = 2))
        store.markRoutingOnboardingCompleted("user-a", version = 2)
        // Completing version 1 after version 2 leaves 2. A fresh store instance reads the same
        // value, so it was persisted.
        store.markRoutingOnboardingCompleted("user-a", version = 1)
        assertEquals(2, AccountOnboardingStore(app).completedVersion("user-a"))
        // A user with no record has completed version 0.
        assertEquals(0, store.completedVersion("user-b"))
    }

    /**
     * The dialog is found by its fragment tag; the result is null once it is dismissed.
     */
    private fun dialogView(activity: MainActivity): View? =
        activity.supportFragmentManager.findFragmentByTag("RoutingOnboardingDialog")?.view

    /** The one page shown, 1 to 3. */
    private fun page(dialog: View): Int {
        // The check also asserts that exactly one page is visible, so a wrong mix of pages fails
        // here.
        val shown = listOf(R.id.page1, R.id.page2, R.id.page3).map { dialog.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(1, shown.count { it })
        return shown.indexOf(true) + 1
    }

    private fun click(dialog: View, id: Int) {
        dialog.findViewById<View>(id).performClick()
        // Idles the main looper after the click, so the page change is applied before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
