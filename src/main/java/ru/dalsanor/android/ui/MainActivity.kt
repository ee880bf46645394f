/*
 * Hosts navigation with a bottom bar and a top header, and hides both on the login, register,
 * recovery and about destinations. It also coordinates two dialogs: a routing onboarding dialog
 * and an update flow dialog. Destination changes and a delayed startup coroutine both lead to the
 * onboarding offer, and the coroutine also runs an update check off the main thread, then shows
 * the update dialog or refreshes a banner. The chromeHidden flag is shared state that the offer
 * and banner logic read, so each destination change sets it before calling them.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.databinding.ActivityMainBinding
import ru.dalsanor.android.onboarding.RoutingOnboardingDialogFragment
import ru.dalsanor.android.updates.AndroidUpdateCoordinator
import ru.dalsanor.android.updates.AndroidUpdatePromptGate
import ru.dalsanor.android.updates.AndroidUpdateUiState
import ru.dalsanor.android.util.LocustLog

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var updater: AndroidUpdateCoordinator
    private val updateGate = AndroidUpdatePromptGate()
    /**
     * Set while an onboarding offer is posted to the view queue and cleared when that posted block
     * runs, so several destination changes before it runs post only one offer.
     */
    private var onboardingOfferScheduled = false
    private var migrationPromptShown = false
    /**
     * Starts false, so any check made before the first destination change treats the header and
     * bottom bar as visible.
     */
    private var chromeHidden = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        updater = (application as LocustAndroidApp).updateCoordinator
        // A dialog restored after recreation has lost its callback, so it is set again.
        (supportFragmentManager.findFragmentByTag(RoutingOnboardingDialogFragment.TAG) as? RoutingOnboardingDialogFragment)?.onFinished = {
            val app = application as LocustAndroidApp
            app.sessionStore.load()?.userId?.let { app.onboardingStore.markRoutingOnboardingCompleted(it) }
        }

        // Pads the root top and bottom by the system bar insets while keeping its own left and
        // right padding, and returns the insets unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.mainRoot) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
            insets
        }

        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        val navController = navHost.navController
        binding.bottomNav.setupWithNavController(navController)

        // chromeHidden is assigned before the banner refresh and the offers because both read it;
        // on a hidden destination the banner goes away and no offer is made.
        navController.addOnDestinationChangedListener { _, dest, _ ->
            chromeHidden = dest.id in setOf(
                R.id.loginFragment,
                R.id.registerFragment,
                R.id.recoveryFragment,
                R.id.aboutFragment,
            )
            binding.bottomNav.visibility = if (chromeHidden) View.GONE else View.VISIBLE
            binding.topHeader.visibility = if (chromeHidden) View.GONE else View.VISIBLE
            refreshUpdateBannerVisibility()
            if (!chromeHidden) {
                maybeOfferRoutingOnboarding()
                maybeOfferProductionMigration()
            }
        }

        binding.updateBanner.setOnClickListener { showUpdateDialog(fromBanner = true) }

        // Runs two seconds after creation; lifecycleScope cancels it on destroy, and the finishing
        // check below covers a result that arrives late. It waits while the activity is stopped,
        // since no dialog may be committed after the state is saved.
        lifecycleScope.launch {
            delay(2_000)
            whenStarted {
                runStartupUpdateCheck()
                maybeOfferRoutingOnboarding()
                maybeOfferProductionMigration()
            }
        }

        // After recreation during a download or verification, the dialog reopens at once instead
        // of waiting for the startup check; showUpdateDialog does nothing if a dialog with the
        // same tag was restored.
        if (updater.state == AndroidUpdateUiState.Downloading || updater.state == AndroidUpdateUiState.Verifying) {
            showUpdateDialog(fromBanner = false)
        }
    }

    /**
     * Lets other screens ask for the offer; it passes through the same guards as the automatic
     * path.
     */
    fun requestRoutingOnboardingOffer() {
        maybeOfferRoutingOnboarding()
    }

    /**
     * Unlike the automatic path, this skips shouldAutoShowRoutingOnboarding, so a user who
     * finished onboarding can open it again; without a non-blank user id nothing happens.
     */
    fun showRoutingOnboardingManual() {
        val app = application as LocustAndroidApp
        val userId = app.sessionStore.load()?.userId.orEmpty()
        if (userId.isBlank()) return
        openRoutingOnboarding(userId, persistOnFinish = true)
    }

    private fun maybeOfferRoutingOnboarding() {
        if (chromeHidden || isFinishing || isDestroyed) return
        if (supportFragmentManager.findFragmentByTag(RoutingOnboardingDialogFragment.TAG) != null) return
        if (onboardingOfferScheduled) return

        val app = application as LocustAndroidApp
        val userId = app.sessionStore.load()?.userId.orEmpty()
        if (userId.isBlank()) return
        if (!app.onboardingStore.shouldAutoShowRoutingOnboarding(userId)) return

        // The checks are repeated inside the posted block because the destination, the fragments
        // or the stored onboarding state can change before it runs; navigating to login in
        // between, for example, sets chromeHidden and drops the offer.
        onboardingOfferScheduled = true
        binding.root.post {
            onboardingOfferScheduled = false
            if (chromeHidden || isFinishing || isDestroyed) return@post
            if (supportFragmentManager.findFragmentByTag(RoutingOnboardingDialogFragment.TAG) != null) return@post
            if (!app.onboardingStore.shouldAutoShowRoutingOnboarding(userId)) return@post
            openRoutingOnboarding(userId, persistOnFinish = true)
        }
    }

    private fun openRoutingOnboarding(userId: String, persistOnFinish: Boolean) {
        // Checks the tag again so the manual and the automatic path can't stack two onboarding
        // dialogs.
        if (supportFragmentManager.findFragmentByTag(RoutingOnboardingDialogFragment.TAG) != null) return
        val app = application as LocustAndroidApp
        val dialog = RoutingOnboardingDialogFragment.newInstance()
        dialog.onFinished = {
            if (persistOnFinish) {
                app.onboardingStore.markRoutingOnboardingCompleted(userId)
                LocustLog.stage("ONBOARDING_DONE", "userId=$userId")
            }
        }
        dialog.show(supportFragmentManager, RoutingOnboardingDialogFragment.TAG)
    }

    private suspend fun runStartupUpdateCheck() {
        // Any exception from the check becomes Failed, which the when below treats like having no
        // update.
        val state = withContext(Dispatchers.IO) {
            try {
                updater.checkForUpdates()
            } catch (e: Exception) {
                LocustLog.warn("UPDATE_CHECK_FAIL", e.javaClass.simpleName)
                AndroidUpdateUiState.Failed
            }
        }
        // The check may return after the activity began finishing; no UI is touched then.
        if (isFinishing || isDestroyed) return
        when {
            // The dialog opens only for Available with a manifest and only if the gate allows that
            // version; when it declines, the update is offered through the banner instead.
            state == AndroidUpdateUiState.Available && updater.available != null -> {
                val version = updater.available!!.versionName
                if (updateGate.shouldOfferDialog(true, version)) {
                    updateGate.markDialogPresented()
                    showUpdateDialog(fromBanner = false)
                } else {
                    refreshUpdateBannerVisibility()
                }
            }
            else -> {
                // Every other outcome clears the deferred mark before recomputing the banner.
                updateGate.clearDeferredLater()
                refreshUpdateBannerVisibility()
            }
        }
    }

    private fun showUpdateDialog(fromBanner: Boolean) {
        val state = updater.state
        // With no manifest and nothing in progress there is nothing to show. Failed without a
        // manifest stops here, while Failed with a manifest passes and canShow is true, so the
        // user can retry from the dialog.
        if (updater.available == null &&
            state != AndroidUpdateUiState.Downloading &&
            state != AndroidUpdateUiState.Verifying &&
            state != AndroidUpdateUiState.ReadyToInstall
        ) {
            return
        }
        val canShow = state == AndroidUpdateUiState.Available ||
            state == AndroidUpdateUiState.ReadyToInstall ||
            state == AndroidUpdateUiState.Downloading ||
            state == AndroidUpdateUiState.Verifying ||
            (state == AndroidUpdateUiState.Failed && updater.available != null)
        if (!canShow) return
        if (supportFragmentManager.findFragmentByTag(UpdateFlowDialogFragment.TAG) != null) return
        val dialog = UpdateFlowDialogFragment.newInstance()
        // Deferring marks the gate, and starting a download clears that mark; each callback then
        // recomputes the banner so it follows the dialog.
        dialog.onDeferredLater = {
            updateGate.markDeferredLater()
            refreshUpdateBannerVisibility()
        }
        dialog.onDownloadStarted = {
            updateGate.clearDeferredLater()
            refreshUpdateBannerVisibility()
        }
        dialog.onStateChanged = {
            refreshUpdateBannerVisibility()
        }
        dialog.show(supportFragmentManager, UpdateFlowDialogFragment.TAG)
        // Only dialogs opened automatically are logged as shown.
        if (!fromBanner) {
            LocustLog.stage("UPDATE_DIALOG_SHOWN", "version=${updater.available?.versionName ?: "-"}")
        }
    }

    private fun refreshUpdateBannerVisibility() {
        val manifest = updater.available
        val s = updater.state
        // Failed counts as an update only while a manifest is still known.
        val hasUpdate = s == AndroidUpdateUiState.Available ||
            s == AndroidUpdateUiState.ReadyToInstall ||
            (s == AndroidUpdateUiState.Failed && updater.available != null)
        // isDownloadInFlight is also checked, so the banner stays hidden while a download runs
        // even if the state still reads Available.
        val busy = s == AndroidUpdateUiState.Downloading ||
            s == AndroidUpdateUiState.Verifying ||
            updater.isDownloadInFlight()
        // Even when an update exists, the gate has the final say for that version name.
        val show = !chromeHidden &&
            !busy &&
            updateGate.shouldShowBanner(hasUpdate, manifest?.versionName)
        binding.updateBanner.visibility = if (show) View.VISIBLE else View.GONE
        // The text is set only when the banner is shown with a manifest, so a hidden banner keeps
        // its previous text.
        if (show && manifest != null) {
            binding.updateBanner.text =
                getString(R.string.update_banner_with_version, manifest.versionName)
        }
    }

    // Intentionally does nothing.
    private fun maybeOfferProductionMigration() {
    }
}
