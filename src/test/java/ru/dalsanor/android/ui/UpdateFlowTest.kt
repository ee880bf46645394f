/*
 * Drives the in-app update flow on the main activity against the backend that the test runner
 * starts, whose version code and package bytes the tests read from StandInBackend. The startup
 * check opens a dialog found by the fragment tag "UpdateFlowDialog", and the tests answer it
 * through its buttons. They follow the download by wrapping the coordinator's progress listener
 * and read the settings and installer intents that the activity starts. The downloaded package
 * must sit in the cache under updates/, named by version code, holding the backend's exact bytes,
 * or be absent when the digest does not match. One test runs the check and download from the
 * settings tab, and another shows the offer holding off while the activity is stopped.
 */
package ru.dalsanor.android.ui

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dalsanor.android.AppTestKit.app
import ru.dalsanor.android.AppTestKit.assertNoCrash
import ru.dalsanor.android.AppTestKit.launchMain
import ru.dalsanor.android.AppTestKit.openTab
import ru.dalsanor.android.AppTestKit.settleFor
import ru.dalsanor.android.AppTestKit.tap
import ru.dalsanor.android.AppTestKit.tapThenLeave
import ru.dalsanor.android.AppTestKit.waitUntil
import ru.dalsanor.android.AppTestKit
import ru.dalsanor.android.R
import ru.dalsanor.android.stubs.HostTestRunner
import ru.dalsanor.android.stubs.server.StandInBackend
import ru.dalsanor.android.updates.AndroidUpdateUiState

@RunWith(HostTestRunner::class)
class UpdateFlowTest {
    /**
     * The file the download is expected to leave, named by the backend's version code; as a getter
     * it reads app only when a test runs.
     */
    private val apk get() = File(app.cacheDir, "updates/locust-vpn-${StandInBackend.UPDATE_VERSION_CODE}.apk")

    @Test
    fun startupOffersTheUpdateLaterLeavesTheBannerAndTheDownloadEndsInTheInstaller() {
        val activity = launchMain()
        val offered = awaitUpdateDialog(activity)
        assertEquals("Доступна версия 0.3.12. Обновить сейчас?", text(offered, R.id.updateMessage))
        // The secondary button defers the offer: the dialog fragment is removed and the banner
        // stays to reopen it.
        click(offered, R.id.secondaryButton)
        assertNull(activity.supportFragmentManager.findFragmentByTag("UpdateFlowDialog"))
        val banner = activity.findViewById<TextView>(R.id.updateBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Доступно обновление 0.3.12 — нажмите, чтобы установить", banner.text.toString())

        tap(activity, R.id.updateBanner)
        // The banner reopens the dialog at once, without the startup delay, so its view is read
        // right after the tap.
        val dialog = dialogView(activity)!!
        val progress = CopyOnWriteArrayList<Int>()
        val show = app.updateCoordinator.progressListener!!
        // The dialog's own listener is kept and still called, so the dialog updates as before
        // while each reported percent is also recorded; the copy-on-write list lets the checks
        // below read appends made on any thread.
        app.updateCoordinator.progressListener = { progress += it.percent; show(it) }
        dialog.findViewById<View>(R.id.primaryButton).performClick()
        assertEquals("Подготавливаем загрузку…", text(dialog, R.id.updateMessage))
        assertEquals(View.GONE, banner.visibility)

        // Verified, the package waits for the user to allow installs from this source.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.dalsanor.android", settings.dataString)
        // At least one intermediate percent was reported, and reports never went backwards:
        // sorting must leave the list unchanged, so 10, 40, 100 passes but 10, 5 fails.
        assertTrue(progress.any { it in 1..99 })
        assertEquals(progress.sorted(), progress)
        assertEquals("100%", text(dialog, R.id.updatePercentText))
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.updateProgressBar).progress)
        // Received and total both read 256,0 КБ with a decimal comma, so the whole package arrived
        // before the install step.
        assertEquals("256,0 КБ из 256,0 КБ", text(dialog, R.id.updateBytesText))
        assertArrayEquals(StandInBackend.updatePackageBytes, apk.readBytes())

        // Install permission is granted only now; the primary button, labelled as a retry, then
        // starts the installer instead of the settings screen.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("Повторить", text(dialog, R.id.primaryButton))
        click(dialog, R.id.primaryButton)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets the APK through the app's FileProvider authority with read permission
        // granted, and the dialog closes once the installer is started.
        assertEquals("ru.dalsanor.android.fileprovider", install.data!!.authority)
        assertTrue(install.data!!.path!!.endsWith("/" + apk.name))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertNull(dialogView(activity))
    }

    @Test
    fun aCorruptedPackageIsRefused() {
        // The flag lives on a backend object that the runner loads once per JVM and that all tests
        // share, so finally resets it or later tests would also get a corrupted package.
        StandInBackend.corruptUpdatePackage = true
        try {
            val activity = launchMain()
            val dialog = awaitUpdateDialog(activity)
            click(dialog, R.id.primaryButton)
            // A digest mismatch ends on the failure title, the package file is removed and no
            // installer is started.
            waitUntil { text(dialog, R.id.updateTitle) == "Обновление не загружено" }
            assertEquals("SHA-256 пакета не совпадает. Обновление отклонено.", text(dialog, R.id.updateMessage))
            assertEquals("Повторить", text(dialog, R.id.primaryButton))
            assertEquals(AndroidUpdateUiState.Failed, app.updateCoordinator.state)
            assertFalse(apk.exists())
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            StandInBackend.corruptUpdatePackage = false
        }
    }

    @Test
    fun settingsChecksAndDownloadsThenAsksToAllowInstallsAndLeavingMidwayKeepsTheAppRunning() {
        // Installs from this source are denied up front, so the finished download leads to the
        // unknown-sources settings screen and not to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val activity = launchMain()
        openTab(activity, R.id.settingsFragment)
        // The check is started and the screen left, as the test name says; checkInSettings then
        // returns to the tab and checks again to read the result.
        tapThenLeave(activity, R.id.checkUpdatesButton)
        checkInSettings(activity)
        assertEquals("Новая версия 0.3.12 доступна", AppTestKit.text(activity, R.id.updateStatusText))
        tapThenLeave(activity, R.id.downloadUpdateButton)
        // Waits on the coordinator rather than the UI, since the tab was left during the download.
        waitUntil { app.updateCoordinator.state == AndroidUpdateUiState.ReadyToInstall }

        checkInSettings(activity)
        // With the package ready and installs still denied, the same button now opens the
        // allow-installs settings screen.
        tap(activity, R.id.downloadUpdateButton)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertArrayEquals(StandInBackend.updatePackageBytes, apk.readBytes())
    }

    /**
     * Reopens the settings tab, runs the check again and waits until the download button shows,
     * which these tests take as the check having answered.
     */
    private fun checkInSettings(activity: MainActivity) {
        openTab(activity, R.id.settingsFragment)
        tap(activity, R.id.checkUpdatesButton)
        waitUntil { activity.findViewById<View>(R.id.downloadUpdateButton).visibility == View.VISIBLE }
    }

    @Test
    fun theStartupOfferWaitsWhileTheAppIsInTheBackground() {
        // The controller is kept so the activity can be paused, stopped and later resumed by hand.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNoCrash {
            controller.pause().stop()
            // Three seconds pass the 2 s startup delay while the activity is stopped; no dialog
            // may appear then, and the offer must come once it is resumed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            settleFor()
        }
        assertNull(dialogView(controller.get()))
        controller.start().resume()
        awaitUpdateDialog(controller.get())
    }

    /** The startup check runs 2 s after start: the clock is moved past it, then its answer awaited. */
    private fun awaitUpdateDialog(activity: MainActivity): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitUntil { dialogView(activity) != null }
        return dialogView(activity)!!
    }

    /**
     * Null while the dialog is not shown or its fragment has no view yet, so it also serves as a
     * presence check.
     */
    private fun dialogView(activity: MainActivity): View? =
        activity.supportFragmentManager.findFragmentByTag("UpdateFlowDialog")?.view

    private fun click(dialog: View, id: Int) {
        dialog.findViewById<View>(id).performClick()
        // Idling the main looper runs what the click posted, so the dialog's texts are updated
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(dialog: View, id: Int): String = dialog.findViewById<TextView>(id).text.toString()
}
