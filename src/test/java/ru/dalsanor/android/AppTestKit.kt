package ru.dalsanor.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import ru.dalsanor.android.stubs.server.StandInBackend
import ru.dalsanor.android.ui.MainActivity
import ru.dalsanor.android.vpn.DalsaNorService
import ru.dalsanor.android.vpn.VpnConnectionState
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals

/** The steps a user takes, shared by the job tests: the app as the runner starts it, its screens. */
object AppTestKit {
    val app: LocustAndroidApp get() = RuntimeEnvironment.getApplication() as LocustAndroidApp

    private val accounts = AtomicInteger()

    /** Runs the main looper until [done] holds, while the app's IO work goes on in its threads. */
    fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper's due tasks; while frames are paused (see [deliver]), one frame as well. */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
    }

    fun launchMain(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Taps a tab of the bottom bar (its ids are the destinations'). */
    fun openTab(activity: MainActivity, destination: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = destination
        settle()
    }

    fun tap(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    /** Runs [block]; fails if the app crashed meanwhile on the main thread, where its screens' coroutines run. */
    fun assertNoCrash(block: () -> Unit) {
        val crashes = CopyOnWriteArrayList<Throwable>()
        val main = Thread.currentThread()
        val before = main.uncaughtExceptionHandler
        main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        try {
            block()
        } finally {
            main.uncaughtExceptionHandler = before
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    /** Runs the main looper for [ms] while the app's IO work goes on, so that late answers arrive. */
    fun settleFor(ms: Long = 1_500) = repeat((ms / 20).toInt()) { settle(); Thread.sleep(20) }

    /**
     * Taps [id] and leaves the screen (the clock moved past the tabs' 150 ms exit animation) while the backend holds
     * its answer, as a user may on a slow network: the answer, when it comes, must not crash the app.
     */
    fun tapThenLeave(activity: MainActivity, id: Int) = assertNoCrash {
        val answer = CountDownLatch(1)
        StandInBackend.heldRequests = answer
        try {
            activity.findViewById<View>(id).performClick()
            activity.onBackPressedDispatcher.onBackPressed()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        } finally {
            StandInBackend.heldRequests = null
            answer.countDown()
        }
        settleFor()
    }

    fun type(activity: MainActivity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
    }

    fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun newEmail(): String = "user${accounts.incrementAndGet()}-${System.nanoTime()}@example.com"

    /** The CAPTCHA's answer, from its question ("A + B = ?"). */
    fun captchaAnswer(question: String): String =
        Regex("""(\d+)\s*\+\s*(\d+)""").find(question)!!.destructured.let { (a, b) -> (a.toInt() + b.toInt()).toString() }

    /** An account made through the app's client, with the code that the stand-in mailed. */
    fun createAccount(email: String = newEmail(), password: String = "password-1"): String {
        val challenge = app.authClient.createRegisterChallenge()
        app.authClient.sendRegisterCode(email, challenge.challengeId, captchaAnswer(challenge.question))
        app.authClient.register(email, password, StandInBackend.lastEmailCode(email)!!)
        return email
    }

    /** Signs in on the Login screen, reached from Account, as a user does; returns on Account. */
    fun signIn(activity: MainActivity, email: String, password: String = "password-1") {
        openTab(activity, R.id.accountFragment)
        tap(activity, R.id.loginButton)
        type(activity, R.id.emailInput, email)
        type(activity, R.id.passwordInput, password)
        tap(activity, R.id.emailLoginButton)
        waitUntil { app.sessionStore.load() != null && activity.findViewById<View>(R.id.emailLoginButton) == null }
    }

    fun installApp(packageName: String, label: String = packageName, system: Boolean = false) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        // A launcher activity, as an installed app has: the Apps screen lists launchable apps only.
        val main = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The host's part: hands the intent that the app started to the service, as Android would. */
    fun deliverStartedService() = deliver(shadowOf(app).nextStartedService!!)

    /** The service of this app that took the last command: Android hands the next one to the same instance. */
    private var service: ServiceController<DalsaNorService>? = null

    private fun deliver(intent: Intent) {
        // Home's mascot animates without end while connecting and connected; with frames that move the clock
        // themselves, idle() would never return. From here on settle() runs them one at a time.
        ShadowChoreographer.setPaused(true)
        val running = service?.takeIf { it.get().application === app }
        service = (running?.withIntent(intent) ?: Robolectric.buildService(DalsaNorService::class.java, intent).create()).startCommand(0, 1)
    }

    /** Waits, looper running, until the VPN service reaches one of [states]; returns the state. */
    fun awaitVpn(vararg states: VpnConnectionState): VpnConnectionState {
        waitUntil(40_000) { DalsaNorService.state.value in states }
        return DalsaNorService.state.value
    }

    /** The service's state lives as long as the process: each VPN test starts from Disconnected. */
    fun resetVpn() {
        if (DalsaNorService.state.value == VpnConnectionState.Disconnected) return
        deliver(DalsaNorService.disconnectIntent(app))
        awaitVpn(VpnConnectionState.Disconnected)
    }
}
