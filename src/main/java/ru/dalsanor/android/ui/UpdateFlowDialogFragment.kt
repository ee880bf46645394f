/*
 * Drives the app's update dialog through the coordinator's states: an offer to update, a download
 * shown as an indeterminate bar and then as percent and bytes, verification, and handing the
 * downloaded APK to the system installer. The dialog holds no update data of its own. Each tap,
 * back press and cancel reads the shared coordinator's state, and restoreUiFromCoordinator
 * rebuilds the screen from that state whenever the view is created. Progress arrives through a
 * coordinator listener that is posted to the main thread and drawn by renderSnapshot, and
 * onDestroyView clears that listener. Three callbacks let the host react to deferral, state
 * changes and the start of a download.
 */
package ru.dalsanor.android.ui

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.databinding.DialogUpdateFlowBinding
import ru.dalsanor.android.updates.AndroidUpdateCoordinator
import ru.dalsanor.android.updates.AndroidUpdateProgressMath
import ru.dalsanor.android.updates.AndroidUpdateProgressSnapshot
import ru.dalsanor.android.updates.AndroidUpdateUiState
import ru.dalsanor.android.util.LocustLog

/** In-dialog update flow: summary → indeterminate → real % progress → install. */
class UpdateFlowDialogFragment : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Outside that window, binding throws,
     * so the progress listener checks _binding before rendering.
     */
    private var _binding: DialogUpdateFlowBinding? = null
    private val binding get() = _binding!!

    /**
     * Progress callbacks are posted through this handler so that view updates run on the main
     * thread, whichever thread the coordinator calls from.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards against a second launch from this dialog. It is set when a download begins or is
     * found running on restore, and cleared in renderAvailable and after a failed download.
     */
    private var downloadStarted = false

    /**
     * Invoked when the user postpones: Later while Available, Failed or ReadyToInstall, or Back or
     * cancel while Available or Failed.
     */
    var onDeferredLater: (() -> Unit)? = null
    /**
     * Invoked at the end of every renderSnapshot call and after a download failure, so the host
     * can re-read the coordinator state.
     */
    var onStateChanged: (() -> Unit)? = null
    /** Called right before the download is launched. */
    var onDownloadStarted: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_Locust_OnboardingDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogUpdateFlowBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Transparent window background, so only the inflated layout's own background is visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Outside taps never cancel. Other cancellation still depends on isCancelable, which each
        // render step sets.
        dialog?.setCanceledOnTouchOutside(false)
        // Back is intercepted so its effect depends on the coordinator state. Only the key-up
        // event is handled and consumed; key-down is returned as unhandled.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                onSystemBack()
                true
            } else {
                false
            }
        }

        val coordinator = updater()
        // Replaces any listener the coordinator already held. The isAdded and _binding check drops
        // snapshots that arrive after the view is gone.
        coordinator.progressListener = { snap ->
            mainHandler.post {
                if (isAdded && _binding != null) {
                    renderSnapshot(snap)
                }
            }
        }

        // Later acts only in Available, Failed and ReadyToInstall. In Downloading and Verifying
        // the button is hidden, and a tap does nothing.
        binding.secondaryButton.setOnClickListener {
            when (coordinator.state) {
                AndroidUpdateUiState.Available,
                AndroidUpdateUiState.Failed,
                AndroidUpdateUiState.ReadyToInstall,
                -> {
                    onDeferredLater?.invoke()
                    dismissAllowingStateLoss()
                }
                else -> Unit
            }
        }

        // The primary button's meaning follows the state: start the download, retry it, or
        // install.
        binding.primaryButton.setOnClickListener {
            when (coordinator.state) {
                AndroidUpdateUiState.Available -> startDownload()
                AndroidUpdateUiState.Failed -> {
                    // A retry proceeds only if the coordinator accepts the reset. If it returns
                    // false, the error screen stays as it is.
                    if (coordinator.prepareRetry()) {
                        startDownload()
                    }
                }
                AndroidUpdateUiState.ReadyToInstall -> launchInstaller()
                else -> Unit
            }
        }

        // Runs last, so the first screen reflects the coordinator state when the view is created.
        // Later changes arrive through the progress listener.
        restoreUiFromCoordinator()
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart, once the dialog window exists, to stretch it to full width with a
        // height that follows the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    override fun onCancel(dialog: DialogInterface) {
        // Swipe/out-touch when allowed (Available/Failed) → soft defer.
        val coordinator = updater()
        // Only these two states count as a deferral. In Downloading and Verifying every render
        // step sets isCancelable to false, so a cancel is not expected there.
        if (coordinator.state == AndroidUpdateUiState.Available || coordinator.state == AndroidUpdateUiState.Failed) {
            onDeferredLater?.invoke()
        }
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        // runCatching covers requireActivity throwing once the fragment is detached. Clearing the
        // listener stops the coordinator from calling into this fragment's views.
        runCatching { updater() }.getOrNull()?.let { c ->
            if (c.progressListener != null) {
                c.progressListener = null
            }
        }
        _binding = null
        super.onDestroyView()
    }

    /**
     * The coordinator lives on the application object, so its state outlives this dialog and any
     * recreation of it.
     */
    private fun updater(): AndroidUpdateCoordinator =
        (requireActivity().application as LocustAndroidApp).updateCoordinator

    private fun restoreUiFromCoordinator() {
        val coordinator = updater()
        when (coordinator.state) {
            AndroidUpdateUiState.Failed -> {
                // A missing message becomes an empty string, which renderError replaces with the
                // default failure body.
                renderError(coordinator.lastErrorMessage.orEmpty())
            }
            AndroidUpdateUiState.ReadyToInstall -> {
                renderSnapshot(coordinator.snapshot())
                // A finished download found on restore goes straight to the installer, as long as
                // the state is still ReadyToInstall.
                launchInstaller()
            }
            AndroidUpdateUiState.Downloading, AndroidUpdateUiState.Verifying -> {
                // Adopts a download already in progress: buttons are hidden, the dialog is not
                // cancelable, and further progress comes through the listener.
                downloadStarted = true
                isCancelable = false
                renderSnapshot(coordinator.snapshot())
            }
            AndroidUpdateUiState.Available -> renderAvailable()
            else -> renderAvailable()
        }
    }

    /** Back on Available/Failed = soft defer; Downloading/Verifying = ignored. */
    private fun onSystemBack() {
        // The else branch, for example ReadyToInstall, dismisses the dialog without calling
        // onDeferredLater.
        when (updater().state) {
            AndroidUpdateUiState.Available,
            AndroidUpdateUiState.Failed,
            -> {
                onDeferredLater?.invoke()
                dismissAllowingStateLoss()
            }
            AndroidUpdateUiState.Downloading, AndroidUpdateUiState.Verifying -> {
                // No-op: user must not cancel mid-download.
            }
            else -> dismissAllowingStateLoss()
        }
    }

    private fun renderAvailable() {
        // With no update to offer, the dialog closes itself instead of rendering an empty summary.
        val info = updater().available ?: run {
            dismissAllowingStateLoss()
            return
        }
        isCancelable = true
        // Clears the guard so a later Update tap can start a fresh download.
        downloadStarted = false
        binding.updateTitle.setText(R.string.update_available_title)
        binding.updateMessage.text = getString(R.string.update_available_body, info.versionName)
        binding.updateBytesText.visibility = View.GONE
        binding.updateProgressBar.visibility = View.GONE
        binding.updatePercentText.visibility = View.GONE
        binding.secondaryButton.visibility = View.VISIBLE
        binding.secondaryButton.isEnabled = true
        binding.secondaryButton.setText(R.string.update_later)
        binding.primaryButton.visibility = View.VISIBLE
        binding.primaryButton.isEnabled = true
        binding.primaryButton.setText(R.string.update_now)
    }

    private fun renderError(message: String) {
        isCancelable = true
        binding.updateTitle.setText(R.string.update_download_failed_title)
        // A blank or empty message falls back to the generic failure body.
        binding.updateMessage.text = message.ifBlank { getString(R.string.update_download_failed_body) }
        binding.updateBytesText.visibility = View.GONE
        binding.updateProgressBar.visibility = View.GONE
        binding.updatePercentText.visibility = View.GONE
        binding.secondaryButton.visibility = View.VISIBLE
        binding.secondaryButton.isEnabled = true
        binding.secondaryButton.setText(R.string.update_later)
        binding.primaryButton.visibility = View.VISIBLE
        binding.primaryButton.isEnabled = true
        binding.primaryButton.setText(R.string.update_retry)
    }

    /**
     * Shared renderer for coordinator snapshots, called from the listener, from restore and after
     * a download completes. Each branch sets the title, message, bar, labels and buttons for its
     * state.
     */
    private fun renderSnapshot(snap: AndroidUpdateProgressSnapshot) {
        when (snap.state) {
            AndroidUpdateUiState.Available -> renderAvailable()
            AndroidUpdateUiState.Verifying -> {
                isCancelable = false
                binding.updateTitle.setText(R.string.update_downloading_title)
                binding.updateMessage.setText(R.string.update_verifying)
                binding.updateProgressBar.visibility = View.VISIBLE
                binding.updateProgressBar.isIndeterminate = true
                binding.updateBytesText.visibility = View.GONE
                binding.updatePercentText.visibility = View.VISIBLE
                // Verifying shows 100% over an indeterminate bar, because all bytes are in but the
                // check reports no measurable progress.
                binding.updatePercentText.text = "100%"
                binding.secondaryButton.visibility = View.GONE
                binding.primaryButton.visibility = View.GONE
            }
            AndroidUpdateUiState.Downloading -> {
                isCancelable = false
                binding.updateTitle.setText(R.string.update_downloading_title)
                binding.updateMessage.text = when {
                    // Until the first byte is counted, the message reads preparing whether or not
                    // the total is known. Any positive count switches it to downloading.
                    snap.downloadedBytes <= 0L && snap.isIndeterminate ->
                        getString(R.string.update_preparing)
                    snap.downloadedBytes <= 0L -> getString(R.string.update_preparing)
                    else -> getString(R.string.update_downloading)
                }
                binding.updateProgressBar.visibility = View.VISIBLE
                binding.secondaryButton.visibility = View.GONE
                binding.primaryButton.visibility = View.GONE
                if (snap.isIndeterminate) {
                    binding.updateProgressBar.isIndeterminate = true
                    binding.updateBytesText.visibility = View.GONE
                    binding.updatePercentText.visibility = View.GONE
                } else {
                    binding.updateProgressBar.isIndeterminate = false
                    // For example, a percent of 42 fills 42 of 100. Values such as -1 or 130 are
                    // clamped to 0 or 100 for the bar, while the label is formatted from the raw
                    // percent.
                    binding.updateProgressBar.max = 100
                    binding.updateProgressBar.progress = snap.percent.coerceIn(0, 100)
                    binding.updateBytesText.visibility = View.VISIBLE
                    binding.updateBytesText.text =
                        AndroidUpdateProgressMath.formatBytesLine(snap.downloadedBytes, snap.totalBytes)
                    binding.updatePercentText.visibility = View.VISIBLE
                    binding.updatePercentText.text = AndroidUpdateProgressMath.formatPercentLabel(snap.percent)
                }
            }
            AndroidUpdateUiState.ReadyToInstall -> {
                binding.updateTitle.setText(R.string.update_downloading_title)
                binding.updateMessage.setText(R.string.update_ready_install)
                binding.updateProgressBar.visibility = View.VISIBLE
                binding.updateProgressBar.isIndeterminate = false
                binding.updateProgressBar.progress = 100
                binding.updatePercentText.visibility = View.VISIBLE
                binding.updatePercentText.text = "100%"
                // The byte line appears only when the total size is known (greater than zero).
                binding.updateBytesText.visibility =
                    if (snap.totalBytes > 0L) View.VISIBLE else View.GONE
                if (snap.totalBytes > 0L) {
                    binding.updateBytesText.text =
                        AndroidUpdateProgressMath.formatBytesLine(snap.downloadedBytes, snap.totalBytes)
                }
                binding.secondaryButton.visibility = View.GONE
                binding.primaryButton.visibility = View.GONE
            }
            AndroidUpdateUiState.Failed -> renderError(snap.errorMessage.orEmpty())
            else -> Unit
        }
        // Fires for every snapshot, including the else branch that changes nothing on screen.
        onStateChanged?.invoke()
    }

    private fun startDownload() {
        val coordinator = updater()
        // Returns early if the coordinator reports a download in flight, or if this dialog already
        // started one that is still Downloading. Repeated taps therefore launch the download only
        // once.
        if (coordinator.isDownloadInFlight() || downloadStarted && coordinator.state == AndroidUpdateUiState.Downloading) {
            return
        }
        // With no available update there is nothing to fetch.
        if (coordinator.available == null) return

        downloadStarted = true
        isCancelable = false
        binding.updateTitle.setText(R.string.update_downloading_title)
        binding.updateMessage.setText(R.string.update_preparing)
        binding.updateProgressBar.visibility = View.VISIBLE
        binding.updateProgressBar.isIndeterminate = true
        binding.updateBytesText.visibility = View.GONE
        binding.updatePercentText.visibility = View.GONE
        binding.secondaryButton.visibility = View.GONE
        binding.primaryButton.visibility = View.GONE
        // Disabled as well as hidden, so a stray click during the download does nothing.
        binding.primaryButton.isEnabled = false

        onDownloadStarted?.invoke()
        LocustLog.stage("UPDATE_DOWNLOAD_START", "version=${coordinator.available?.versionName}")

        // Scoped to the view lifecycle, so the coroutine is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The download runs on the IO dispatcher. Returning without an exception leads
                    // to the installer, which checks for ReadyToInstall itself.
                    coordinator.downloadAvailableUpdate()
                }
                // If the fragment was detached in the meantime, nothing is rendered here.
                // restoreUiFromCoordinator picks up the state the next time the view is created.
                if (!isAdded) return@launch
                renderSnapshot(coordinator.snapshot())
                launchInstaller()
            } catch (error: Exception) {
                LocustLog.warn("UPDATE_DOWNLOAD_FAIL", error.javaClass.simpleName)
                if (!isAdded) return@launch
                // Clearing the flag lets Retry start a new download.
                downloadStarted = false
                renderError(error.message ?: getString(R.string.update_download_failed_body))
                onStateChanged?.invoke()
            }
        }
    }

    private fun launchInstaller() {
        val coordinator = updater()
        // Any state other than ReadyToInstall returns without doing anything, so callers need not
        // check the state first.
        if (coordinator.state != AndroidUpdateUiState.ReadyToInstall) return

        try {
            // If the system still needs permission to install from this source, the user is sent
            // to that settings screen. The dialog stays open with Retry, which in ReadyToInstall
            // calls launchInstaller again.
            if (coordinator.needsUnknownSourcesPermission()) {
                startActivity(coordinator.unknownSourcesSettingsIntent())
                binding.updateMessage.text =
                    "Разрешите установку из этого источника, затем повторите обновление."
                binding.primaryButton.visibility = View.VISIBLE
                binding.primaryButton.isEnabled = true
                binding.primaryButton.setText(R.string.update_retry)
                binding.secondaryButton.visibility = View.VISIBLE
                isCancelable = true
                return
            }
            // The dialog is dismissed only after the install intent has started. An exception from
            // building or starting it shows the error screen instead.
            startActivity(coordinator.installIntentForDownloadedApk())
            LocustLog.stage("UPDATE_INSTALL_INTENT", "apk=${coordinator.downloadedApk?.name}")
            dismissAllowingStateLoss()
        } catch (error: Exception) {
            LocustLog.warn("UPDATE_INSTALL_FAIL", error.javaClass.simpleName)
            // Shows the exception message, or the default failure body when there is none, with
            // Retry as the primary button.
            renderError(error.message ?: getString(R.string.update_download_failed_body))
        }
    }

    companion object {
        const val TAG = "UpdateFlowDialog"

        fun newInstance(): UpdateFlowDialogFragment = UpdateFlowDialogFragment()
    }
}
