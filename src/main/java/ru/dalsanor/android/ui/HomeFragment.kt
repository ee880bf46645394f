/*
 * Runs the home screen of a VPN client, showing connection status and the selected country and
 * app-routing summaries, and letting the user connect or disconnect. On view creation and on each
 * resume, the channel catalog is loaded on the IO dispatcher and the summaries are redrawn. The
 * connect button reads the service's current state: active states send a disconnect intent, and
 * idle states run sign-in, app-selection, country and VPN-permission checks before starting the
 * service. The state and lastError flows of DalsaNorService are collected while the view is
 * started, and they drive the labels, the mascot and the connectInFlight flag.
 */
package ru.dalsanor.android.ui

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.databinding.FragmentHomeBinding
import ru.dalsanor.android.vpn.DalsaNorService
import ru.dalsanor.android.vpn.VpnConnectionState

class HomeFragment : Fragment() {
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentHomeBinding? = null
    /**
     * Set when the permission dialog is launched or the service reports Connecting or Preparing,
     * and cleared on the dialog result or on Connected, Disconnected or Failed; while set, further
     * connect taps are ignored.
     */
    private var connectInFlight = false

    /**
     * Registered as a field initializer because the result launcher has to be registered before
     * the fragment is created. The flag is cleared first so a denied permission still allows a
     * retry.
     */
    private val prepareVpn =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            connectInFlight = false
            if (result.resultCode == Activity.RESULT_OK) {
                startVpnService()
            } else {
                showError(getString(R.string.error_vpn_permission))
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp

        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { app.channelCatalog.ensureRemoteLoadedBlocking() }
            // The view can be destroyed while the blocking load runs, so the binding is checked
            // before it is touched.
            if (isAdded && _binding != null) refreshSummaries(app)
        }

        binding.countryCard.setOnClickListener {
            // With the safe call, a missing bottom_nav leaves the tap with no effect.
            requireActivity().findViewById<BottomNavigationView>(R.id.bottom_nav)
                ?.selectedItemId = R.id.countriesFragment
        }

        binding.connectButton.setOnClickListener {
            // Clears any earlier message so that only errors from this tap remain visible.
            binding.errorText.text = ""
            // Connected, Connecting and Preparing send a disconnect, Disconnecting is ignored, and
            // every other state goes through the connect checks.
            when (DalsaNorService.state.value) {
                VpnConnectionState.Connected,
                VpnConnectionState.Connecting,
                VpnConnectionState.Preparing,
                -> ContextCompat.startForegroundService(
                    requireContext(),
                    DalsaNorService.disconnectIntent(requireContext()),
                )
                VpnConnectionState.Disconnecting -> Unit
                else -> {
                    // Only a new connect waits for the one in flight; a disconnect tap always goes through.
                    if (connectInFlight) return@setOnClickListener
                    // The checks run in the order session, app selection, country, then
                    // permission, and the first failure shows its message and stops the tap.
                    if (app.sessionStore.load() == null) {
                        showError(getString(R.string.error_sign_in_required))
                        return@setOnClickListener
                    }
                    if (app.appSelectionStore.routingMode == VpnRoutingMode.SelectedAppsOnly &&
                        app.appSelectionStore.selectedPackages.isEmpty()
                    ) {
                        showError(getString(R.string.error_no_apps_selected))
                        return@setOnClickListener
                    }
                    val selectedId = app.channelCatalog.selectedCountryId
                    // The result is null when the selected id is not in the list, and that null is
                    // passed as it is to canConnectToChannel.
                    val country = app.channelCatalog.list().firstOrNull { it.countryId == selectedId }
                    if (!LocustUiPresentation.canConnectToChannel(country)) {
                        showError(getString(R.string.error_country_unavailable))
                        return@setOnClickListener
                    }
                    // Returns a consent intent when the user has not yet approved this app as a
                    // VPN, or null when approval already exists and the service can start at once.
                    val prepare = VpnService.prepare(requireContext())
                    if (prepare != null) {
                        connectInFlight = true
                        prepareVpn.launch(prepare)
                    } else {
                        startVpnService()
                    }
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Both collectors stop when the view leaves STARTED and start again when it returns,
            // so nothing writes to the binding while the view is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    DalsaNorService.state.collect { state: VpnConnectionState ->
                        binding.statusText.text = LocustUiPresentation.statusLabel(state)
                        binding.connectButton.text = LocustUiPresentation.connectButtonLabel(state)
                        binding.connectButton.isEnabled = LocustUiPresentation.isConnectActionEnabled(state)
                        binding.mascotView.applyState(state)
                        // Disconnecting leaves the flag unchanged, because it matches neither this
                        // check nor the one below.
                        if (state == VpnConnectionState.Connecting || state == VpnConnectionState.Preparing) {
                            connectInFlight = true
                        }
                        if (state == VpnConnectionState.Connected || state == VpnConnectionState.Disconnected || state == VpnConnectionState.Failed) {
                            connectInFlight = false
                        }
                    }
                }
                launch {
                    DalsaNorService.lastError.collect { err: String? ->
                        if (!err.isNullOrBlank()) {
                            binding.errorText.text = customerFacingError(err)
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val app = requireActivity().application as LocustAndroidApp
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { app.channelCatalog.ensureRemoteLoadedBlocking() }
            if (isAdded && _binding != null) refreshSummaries(app)
        }
    }

    private fun refreshSummaries(app: LocustAndroidApp) {
        val selectedId = app.channelCatalog.selectedCountryId
        val country = app.channelCatalog.list().firstOrNull { it.countryId == selectedId }
        // Shows a dash placeholder and an empty availability label when no catalog entry matches
        // the selected id.
        binding.channelText.text = country?.name ?: "—"
        binding.countryStatusText.text = country?.let { LocustUiPresentation.countryAvailabilityLabel(it.availability) }.orEmpty()
        // A null country id is passed to the resolver as well, and the flag stays visible in every
        // case.
        binding.countryFlag.setImageResource(CountryFlagResolver.resolveDrawableRes(requireContext(), country?.countryId))
        binding.countryFlag.visibility = View.VISIBLE

        val n = app.appSelectionStore.selectedPackages.size
        // The count is passed together with the routing mode; for example, three selected packages
        // in SelectedAppsOnly mode are summarised from that mode and the value 3.
        binding.appsSummary.text = LocustUiPresentation.routingSummary(app.appSelectionStore.routingMode, n)
    }

    private fun startVpnService() {
        ContextCompat.startForegroundService(requireContext(), DalsaNorService.connectIntent(requireContext()))
    }

    private fun showError(message: String) {
        // Shows the message both inline and in a modal dialog, so it stays visible after the
        // dialog is dismissed.
        binding.errorText.text = message
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_ok, null)
            .show()
    }

    // Maps raw service errors to localized messages by keyword; unknown errors pass through as-is.
    private fun customerFacingError(raw: String): String {
        val lower = raw.lowercase()
        // The first matching keyword wins: "sign-in permission denied" maps to the permission
        // message, not the sign-in one.
        return when {
            "permission" in lower -> getString(R.string.error_vpn_permission)
            "application" in lower || "apps" in lower -> getString(R.string.error_no_apps_selected)
            "country" in lower || "channel" in lower -> getString(R.string.error_country_unavailable)
            "auth" in lower || "sign" in lower -> getString(R.string.error_sign_in_required)
            else -> raw
        }
    }

    override fun onDestroyView() {
        // Dropped before super so the fragment holds no reference to the destroyed view hierarchy.
        _binding = null
        super.onDestroyView()
    }
}
