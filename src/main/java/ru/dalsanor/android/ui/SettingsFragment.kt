/*
 * Builds the settings screen from persisted state and handles two background update flows. On view
 * creation it reads the routing mode, the selected app count and the saved session. It wires the
 * routing radio group, the navigation buttons, and the update check and download buttons. The
 * update coordinator comes from the application object. Its check and download calls run on the IO
 * dispatcher inside the view lifecycle scope, and download progress reaches the UI through a
 * listener that posts to the view. Callbacks that may run after the view is destroyed go through
 * the nullable _binding rather than binding.
 */
package ru.dalsanor.android.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.BuildConfig
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.databinding.FragmentSettingsBinding
import ru.dalsanor.android.updates.AndroidUpdateCoordinator
import ru.dalsanor.android.updates.AndroidUpdateException
import ru.dalsanor.android.updates.AndroidUpdateProgressMath
import ru.dalsanor.android.updates.AndroidUpdateUiState
import ru.dalsanor.android.vpn.DalsaNorService
import ru.dalsanor.android.vpn.VpnConnectionState

class SettingsFragment : Fragment() {
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView, so async callbacks check
     * _binding instead.
     */
    private val binding get() = _binding!!
    private var updater: AndroidUpdateCoordinator? = null
    /**
     * While true, the routing group listener returns early, so programmatic checks are not treated
     * as user choices.
     */
    private var suppressingModeCallback = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        updater = app.updateCoordinator

        binding.versionText.text = LocustUiPresentation.settingsVersionLine(BuildConfig.VERSION_NAME)
        binding.updateStatusText.text =
            "Текущая версия ${LocustUiPresentation.cleanVersionName(BuildConfig.VERSION_NAME)}"
        binding.migrationCard.visibility = View.GONE
        binding.installProductionButton.setOnClickListener { openProductionDownload() }

        // Restoring the saved mode must not trigger the change listener.
        suppressingModeCallback = true
        when (app.appSelectionStore.routingMode) {
            VpnRoutingMode.WholeDevice -> binding.modeWholeDevice.isChecked = true
            VpnRoutingMode.SelectedAppsOnly -> binding.modeSelectedApps.isChecked = true
        }
        suppressingModeCallback = false
        binding.routingModeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (suppressingModeCallback) {
                return@setOnCheckedChangeListener
            }
            // Any checked id other than modeWholeDevice maps to SelectedAppsOnly.
            val mode = if (checkedId == R.id.modeWholeDevice) {
                VpnRoutingMode.WholeDevice
            } else {
                VpnRoutingMode.SelectedAppsOnly
            }
            applyRoutingMode(app, mode)
        }
        binding.appsCountText.text = getString(
            R.string.apps_selected_count,
            app.appSelectionStore.selectedPackages.size,
        )
        binding.openAppsButton.setOnClickListener {
            findNavController().navigate(R.id.appsFragment)
        }

        binding.openAccountButton.setOnClickListener {
            findNavController().navigate(R.id.accountFragment)
        }
        binding.aboutButton.setOnClickListener {
            findNavController().navigate(R.id.aboutFragment)
        }
        binding.howLocustWorksButton.setOnClickListener {
            (activity as? MainActivity)?.showRoutingOnboardingManual()
        }

        val session = app.sessionStore.load()
        // A null session, or a session with no email, shows the signed-out string.
        binding.accountSummaryText.text = session?.email ?: getString(R.string.account_signed_out)
        binding.checkUpdatesButton.setOnClickListener { checkUpdates() }
        binding.downloadUpdateButton.setOnClickListener { downloadAndInstall() }
    }

    private fun openProductionDownload() {
        val url = "https://downloads.example/updates/android/packages/app-0.3.11.apk".trim()
        // Returns without starting an activity when the address is blank; otherwise any activity
        // handling ACTION_VIEW opens it.
        if (url.isBlank()) return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun applyRoutingMode(app: LocustAndroidApp, mode: VpnRoutingMode) {
        // Re-selecting the stored mode returns early, so it neither writes the store nor shows a
        // dialog.
        if (app.appSelectionStore.routingMode == mode) return
        app.appSelectionStore.routingMode = mode
        val state = DalsaNorService.state.value
        // A tunnel that is still Connecting or Preparing counts as connected, so it is also
        // offered a reconnect. In every other state only the stored mode changes.
        val connected = state == VpnConnectionState.Connected ||
            state == VpnConnectionState.Connecting ||
            state == VpnConnectionState.Preparing
        if (!connected) return
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Режим VPN")
            .setMessage("Чтобы применить новый режим, нужно переподключить VPN.")
            .setPositiveButton("Переподключить") { _, _ ->
                ContextCompat.startForegroundService(requireContext(), DalsaNorService.disconnectIntent(requireContext()))
                // The connect intent is sent 800 ms after the disconnect intent through the view's
                // handler. If the view is already gone, no connect is scheduled.
                view?.postDelayed(
                    {
                        ContextCompat.startForegroundService(requireContext(), DalsaNorService.connectIntent(requireContext()))
                    },
                    800L,
                )
            }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun checkUpdates() {
        val coordinator = updater ?: return
        // Disabled while a check runs so taps cannot start overlapping checks; the finally block
        // re-enables it even when the check throws, unless the view is gone.
        binding.checkUpdatesButton.isEnabled = false
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed and does not resume into a released binding.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val state =
                    withContext(Dispatchers.IO) {
                        coordinator.checkForUpdates()
                    }
                binding.updateStatusText.text = coordinator.statusText
                binding.downloadUpdateButton.visibility =
                    if (state == AndroidUpdateUiState.Available || state == AndroidUpdateUiState.ReadyToInstall) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            } finally {
                _binding?.checkUpdatesButton?.isEnabled = true
            }
        }
    }

    private fun downloadAndInstall() {
        val coordinator = updater ?: return
        // A second tap while a download runs returns before any UI changes, so two downloads never
        // overlap from this screen.
        if (coordinator.isDownloadInFlight()) return

        binding.downloadUpdateButton.isEnabled = false
        binding.updateProgress.visibility = View.VISIBLE
        binding.updateProgress.isIndeterminate = true
        binding.updateStatusText.text = getString(R.string.update_preparing)

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The listener may be invoked off the main thread, so each snapshot is posted to
                // the view. Updates arriving after the view is destroyed are dropped by the
                // _binding check. For example, a snapshot with percent 42 sets the bar to 42 of
                // 100 and shows the byte line, a dot separator and the percent label.
                coordinator.progressListener = { snap ->
                    view?.post {
                        if (_binding == null) return@post
                        when (snap.state) {
                            AndroidUpdateUiState.Downloading -> {
                                binding.updateProgress.visibility = View.VISIBLE
                                if (snap.isIndeterminate) {
                                    binding.updateProgress.isIndeterminate = true
                                    binding.updateStatusText.text = getString(R.string.update_preparing)
                                } else {
                                    binding.updateProgress.isIndeterminate = false
                                    binding.updateProgress.max = 100
                                    binding.updateProgress.progress = snap.percent
                                    binding.updateStatusText.text =
                                        AndroidUpdateProgressMath.formatBytesLine(snap.downloadedBytes, snap.totalBytes) +
                                            "  ·  " +
                                            AndroidUpdateProgressMath.formatPercentLabel(snap.percent)
                                }
                            }
                            // Verifying has no byte progress, so the bar goes back to
                            // indeterminate. Other states are ignored here, and the final text is
                            // set after the download call returns.
                            AndroidUpdateUiState.Verifying -> {
                                binding.updateProgress.isIndeterminate = true
                                binding.updateStatusText.text = getString(R.string.update_verifying)
                            }
                            else -> Unit
                        }
                    }
                }

                withContext(Dispatchers.IO) {
                    coordinator.downloadAvailableUpdate()
                }

                // Runs only when the download returned without throwing. The bar is forced to a
                // full determinate 100.
                binding.updateStatusText.text = coordinator.statusText
                binding.updateProgress.isIndeterminate = false
                binding.updateProgress.progress = 100

                // If the coordinator needs no unknown-sources permission, the installer opens
                // directly. Otherwise the settings screen opens, and the user must start the
                // download again after granting permission.
                if (!coordinator.needsUnknownSourcesPermission()) {
                    startActivity(coordinator.installIntentForDownloadedApk())
                } else {
                    startActivity(coordinator.unknownSourcesSettingsIntent())
                    binding.updateStatusText.text =
                        "Разрешите установку из этого источника, затем нажмите «Скачать» снова."
                }
            } catch (e: AndroidUpdateException) {
                binding.updateStatusText.text = e.message
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                binding.updateStatusText.text = "Не удалось скачать обновление."
            } finally {
                // Clearing the listener stops the coordinator from posting to this fragment after
                // the flow ends, whether it succeeded, failed or was cancelled. _binding is used
                // because the view may already be gone.
                coordinator.progressListener = null
                _binding?.downloadUpdateButton?.isEnabled = true
                _binding?.updateProgress?.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        // Releases the view references. Pending posts and coroutines see null through _binding and
        // skip their UI updates.
        _binding = null
        super.onDestroyView()
    }
}
