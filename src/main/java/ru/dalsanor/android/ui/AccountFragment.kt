/*
 * Runs the account screen: sign-in and sign-out, the subscription summary, traffic totals, the
 * device list with per-device disconnect, login history, the connection code and password change.
 * Session data comes from the application's sessionStore, and server calls go through
 * app.authClient on Dispatchers.IO inside the view lifecycle scope. Results are cached in three
 * nullable fields, and refresh redraws the whole screen from those fields. onResume first redraws
 * from the cache, then calls loadAccountDetails to fetch fresh data and redraw again. Each server
 * action shows a LocustAuthException's own message in accountError, rethrows cancellation, and
 * shows a fixed message for any other failure.
 */
package ru.dalsanor.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.AccountActivityResult
import ru.dalsanor.android.auth.AuthMeResult
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.databinding.FragmentAccountBinding
import ru.dalsanor.android.util.ByteCountFormatter

class AccountFragment : Fragment() {

    private var _binding: FragmentAccountBinding? = null
    /**
     * Non-null view of _binding that throws if used before onCreateView or after onDestroyView, so
     * it is only safe while the view exists.
     */
    private val binding get() = _binding!!
    /**
     * Last profile result; it may be null, and LocustUiPresentation is given it as is to build the
     * plan, status, subscription, device and VPN labels.
     */
    private var me: AuthMeResult? = null
    /**
     * Cached connection code, fetched only while it is null. Regeneration replaces it, and
     * sign-out resets it so the next load fetches it again.
     */
    private var connectionCode: String? = null
    /**
     * Device and login-history data. While this is null, refresh shows a dash for traffic and
     * leaves the device and history lists unchanged.
     */
    private var accountActivity: AccountActivityResult? = null
    /**
     * Chooses whether maskConnectionCode shows the code or masks it. It starts masked, flips on
     * each reveal tap, and is forced to true after a new code is generated.
     */
    private var codeRevealed = false
    /**
     * Uses the device's zone as read when the fragment is created, so the UTC times from the
     * server show in local time.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(ZoneId.systemDefault())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAccountBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.loginButton.setOnClickListener {
            findNavController().navigate(R.id.loginFragment)
        }
        binding.logoutButton.setOnClickListener {
            // The session is loaded before clear, so its token is still there for the server
            // logout call.
            val app = requireActivity().application as LocustAndroidApp
            val session = app.sessionStore.load()
            if (session != null) {
                // The server logout runs in the background and any failure is dropped by
                // runCatching. The local sign-out below always happens at once, whether or not the
                // call succeeds.
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    runCatching { app.authClient.logout(session.sessionToken) }
                }
            }
            // Clearing the stored session and all three caches makes refresh show the signed-out
            // panel, and stops a later load from reusing the old account's code.
            app.sessionStore.clear()
            me = null
            connectionCode = null
            accountActivity = null
            refresh()
        }
        binding.connectionCodeReveal.setOnClickListener {
            codeRevealed = !codeRevealed
            updateCodeDisplay()
        }
        binding.connectionCodeCopy.setOnClickListener {
            // Does nothing until a code has loaded. The full code is copied even while it is
            // masked on screen.
            val code = connectionCode ?: return@setOnClickListener
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("LOCUST", code))
            Toast.makeText(requireContext(), R.string.connection_code_copied, Toast.LENGTH_SHORT).show()
        }
        binding.connectionCodeRegenerate.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.connection_code_regenerate)
                .setMessage("Старый код перестанет работать сразу. Уже вошедшие устройства останутся в системе.")
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok) { _, _ -> regenerateCode() }
                .show()
        }
        binding.revokeOthersButton.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Отключить остальные устройства")
                .setMessage("Сессии на других устройствах будут завершены. Текущее устройство останется.")
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_ok) { _, _ -> revokeOthers() }
                .show()
        }
        binding.changePasswordButton.setOnClickListener {
            showChangePasswordDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // Draws cached data at once so the screen is never blank, then starts the network reload,
        // which calls refresh again when it succeeds.
        refresh()
        loadAccountDetails()
    }

    private fun refresh() {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load()
        // The two panels always have opposite visibility, and whether a stored session exists is
        // the only thing that decides them.
        binding.signedOutPanel.visibility = if (session == null) View.VISIBLE else View.GONE
        binding.signedInPanel.visibility = if (session == null) View.GONE else View.VISIBLE
        if (session == null) {
            binding.accountStatus.text = getString(R.string.account_signed_out)
            // With no session the signed-in fields are not reset. They are simply hidden, and the
            // next signed-in refresh writes over them.
            return
        }
        binding.accountEmail.text = session.email
        binding.subscriptionPlan.text = "Тариф: ${LocustUiPresentation.planCodeLabel(me)}"
        binding.subscriptionStatus.text = "Статус: ${LocustUiPresentation.statusSubscriptionLabel(me)}"
        binding.subscriptionExpires.text = "Подписка: ${LocustUiPresentation.subscriptionLabel(me)}"
        binding.devicesText.text = LocustUiPresentation.devicesLabel(me)
        binding.activeVpnText.text = LocustUiPresentation.activeVpnLabel(me)
        val act = accountActivity
        if (act != null) {
            binding.trafficText.text = buildString {
                append("↓ ")
                append(ByteCountFormatter.formatRussian(act.downloadedBytes))
                append("  ↑ ")
                append(ByteCountFormatter.formatRussian(act.uploadedBytes))
                append("\nВсего: ")
                append(ByteCountFormatter.formatRussian(act.totalBytes))
            }
            // Device and history lists are rebuilt only when activity data exists, so a null value
            // keeps whatever rows are already there.
            bindDevices(act)
            bindHistory(act)
        } else {
            binding.trafficText.text = "—"
        }
        // Called on every redraw so the code text and the reveal button label always match the
        // cached code and the reveal flag.
        updateCodeDisplay()
    }

    private fun bindDevices(act: AccountActivityResult) {
        // Clearing first stops rows from piling up, since refresh runs again after every reload
        // and every revoke.
        binding.devicesContainer.removeAllViews()
        if (act.devices.isEmpty()) {
            binding.devicesContainer.addView(secondaryText("Нет устройств"))
            return
        }
        for (d in act.devices) {
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 12, 0, 12)
            }
            val title = TextView(requireContext()).apply {
                text = buildString {
                    append(d.displayName)
                    if (d.isCurrent) append(" · это устройство")
                    // Tags stack in order. A current, inactive device reads as name, then the
                    // current-device tag, then the inactive tag.
                    if (!d.isActive) append(" · неактивно")
                }
                setTextColor(resources.getColor(R.color.locust_text_primary, null))
                textSize = 15f
            }
            row.addView(title)
            row.addView(TextView(requireContext()).apply {
                text = "Активность: ${dateFmt.format(d.lastSeenUtc)}"
                setTextColor(resources.getColor(R.color.locust_text_secondary, null))
                textSize = 12f
            })
            // A disconnect button is added only for active devices other than this one. The
            // current device can only sign out through logout.
            if (d.isActive && !d.isCurrent) {
                row.addView(
                    MaterialButton(requireContext(), null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
                        .apply {
                            text = "Отключить"
                            setOnClickListener {
                                MaterialAlertDialogBuilder(requireContext())
                                    .setTitle("Отключить устройство")
                                    .setMessage("Сессия «${d.displayName}» будет завершена.")
                                    .setNegativeButton(R.string.dialog_cancel, null)
                                    .setPositiveButton(R.string.dialog_ok) {
                                        // Captures this row's registeredDeviceId, so the
                                        // confirmation disconnects the device the user tapped even
                                        // after the list is rebuilt.
                                        _, _ -> revokeDevice(d.registeredDeviceId)
                                    }
                                    .show()
                            }
                        },
                )
            }
            binding.devicesContainer.addView(row)
        }
    }

    private fun bindHistory(act: AccountActivityResult) {
        binding.activityContainer.removeAllViews()
        if (act.loginHistory.isEmpty()) {
            binding.activityContainer.addView(secondaryText("Нет записей"))
            return
        }
        // Shows at most the first eight entries in the order the server returned them. If there
        // are more, the rest are not shown.
        for (item in act.loginHistory.take(8)) {
            binding.activityContainer.addView(
                TextView(requireContext()).apply {
                    text = "${dateFmt.format(item.loginUtc)} · ${item.deviceName}" +
                        if (item.authMethod.isNotBlank()) " · ${item.authMethod}" else ""
                    setTextColor(resources.getColor(R.color.locust_text_secondary, null))
                    textSize = 13f
                    setPadding(0, 6, 0, 6)
                },
            )
        }
    }

    /**
     * Placeholder row used when the device list or the history list is empty.
     */
    private fun secondaryText(text: String): TextView =
        TextView(requireContext()).apply {
            this.text = text
            setTextColor(resources.getColor(R.color.locust_text_secondary, null))
        }

    private fun loadAccountDetails() {
        val app = requireActivity().application as LocustAndroidApp
        // Without a stored session nothing is fetched, and the signed-out panel that refresh
        // already showed stays in place.
        val session = app.sessionStore.load() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The three requests run one after another. If one fails, the later ones are
                // skipped, but values already assigned, such as me, are kept and shown at the next
                // refresh.
                me = withContext(Dispatchers.IO) { app.authClient.getMe(session.sessionToken) }
                // The code is fetched only on the first load, or after sign-out reset it, so a
                // code that was regenerated or already loaded is not fetched again on each resume.
                if (connectionCode == null) {
                    connectionCode = withContext(Dispatchers.IO) {
                        app.authClient.getConnectionCode(session.sessionToken)
                    }
                }
                accountActivity = withContext(Dispatchers.IO) {
                    app.authClient.getAccountActivity(session.sessionToken)
                }
                // Any earlier error text is cleared only when all three requests succeed.
                binding.accountError.text = ""
                refresh()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: CancellationException) {
                // A CancellationException is rethrown before the catch-all, so leaving the view
                // cancels the coroutine quietly instead of showing a load error.
                throw e
            } catch (_: Exception) {
                binding.accountError.text = "Не удалось загрузить данные аккаунта."
            }
        }
    }

    private fun regenerateCode() {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                connectionCode = withContext(Dispatchers.IO) {
                    app.authClient.regenerateConnectionCode(session.sessionToken)
                }
                // The new code is shown unmasked so the user can see it at once. Only the code
                // area is redrawn, not the whole screen.
                codeRevealed = true
                binding.accountError.text = ""
                updateCodeDisplay()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                binding.accountError.text = "Не удалось сменить код."
            }
        }
    }

    private fun revokeOthers() {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    app.authClient.revokeOtherDevices(session.sessionToken)
                }
                // Device data is fetched again after the revoke so the list loses the disconnected
                // sessions. The cached profile in me is not fetched again here.
                accountActivity = withContext(Dispatchers.IO) {
                    app.authClient.getAccountActivity(session.sessionToken)
                }
                refresh()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                binding.accountError.text = "Не удалось отключить устройства."
            }
        }
    }

    private fun revokeDevice(deviceId: String) {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        // This guards the current device using the stored session's id, even though the list
        // already hides its button, and shows an error without calling the server.
        if (deviceId == session.registeredDeviceId) {
            binding.accountError.text = "Нельзя отключить текущее устройство здесь. Выйдите из аккаунта."
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    app.authClient.revokeDevice(session.sessionToken, deviceId)
                }
                // Only on a successful revoke is the device list fetched again and redrawn.
                accountActivity = withContext(Dispatchers.IO) {
                    app.authClient.getAccountActivity(session.sessionToken)
                }
                refresh()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                binding.accountError.text = "Не удалось отключить устройство."
            }
        }
    }

    private fun showChangePasswordDialog() {
        // Turns 16 dp into pixels for this density; at a density of 2.75 the padding becomes 44
        // px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }
        val current = EditText(requireContext()).apply {
            hint = "Текущий пароль"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val newPass = EditText(requireContext()).apply {
            hint = "Новый пароль"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        container.addView(current)
        container.addView(newPass)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Изменить пароль")
            .setView(container)
            .setNegativeButton(R.string.dialog_cancel, null)
            .setPositiveButton("Сохранить") { _, _ ->
                changePassword(current.text.toString(), newPass.text.toString())
            }
            .show()
    }

    private fun changePassword(current: String, newPassword: String) {
        val app = requireActivity().application as LocustAndroidApp
        val session = app.sessionStore.load() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    app.authClient.changePassword(session.sessionToken, current, newPassword)
                }
                // Success only shows a toast. The session and the screen stay as they are.
                Toast.makeText(requireContext(), "Пароль изменён", Toast.LENGTH_SHORT).show()
            } catch (e: LocustAuthException) {
                binding.accountError.text = e.toUserMessageRu()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                binding.accountError.text = "Не удалось изменить пароль."
            }
        }
    }

    private fun updateCodeDisplay() {
        binding.connectionCodeValue.text =
            LocustUiPresentation.maskConnectionCode(connectionCode, codeRevealed)
        binding.connectionCodeReveal.text = getString(
            if (codeRevealed) R.string.connection_code_hide else R.string.connection_code_reveal,
        )
    }

    override fun onDestroyView() {
        // Drops the binding so the destroyed view can be freed. Coroutines in the view lifecycle
        // scope are cancelled when the view is destroyed, so they stop before they can touch the
        // nulled binding.
        _binding = null
        super.onDestroyView()
    }
}
