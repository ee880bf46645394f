/*
 * Shows a login screen that signs in either by e-mail and password or by a connection code, then
 * stores the resulting session and leaves the screen. A toggle group decides which input panel is
 * visible. Each login button clears the old error, disables both buttons and launches a coroutine
 * in the view's lifecycle scope that hands its blocking call to runLoginFlow. runLoginFlow logs
 * in, binds the device and looks up the profile on the IO dispatcher, saves one combined session,
 * handles a pending post-registration onboarding flag, then pops back. The nullable view binding
 * is shared by all of these and is cleared when the view is destroyed.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.auth.LoginResult
import ru.dalsanor.android.auth.PersistedUserSession
import ru.dalsanor.android.databinding.FragmentLoginBinding
import ru.dalsanor.android.onboarding.AccountOnboardingStore
import ru.dalsanor.android.util.LocustLog

class LoginFragment : Fragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView, so the fragment never keeps views alive
     * past its view lifecycle.
     */
    private var _binding: FragmentLoginBinding? = null
    /**
     * Throws when no view exists. Code that may resume after the view is gone must check _binding
     * instead.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        binding.loginModeGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val emailMode = checkedId == R.id.tabEmail
            binding.emailPanel.visibility = if (emailMode) View.VISIBLE else View.GONE
            binding.codePanel.visibility = if (emailMode) View.GONE else View.VISIBLE
        }
        binding.emailLoginButton.setOnClickListener {
            val email = binding.emailInput.text?.toString().orEmpty()
            val password = binding.passwordInput.text?.toString().orEmpty()
            binding.loginError.text = ""
            setBusy(true)
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    runLoginFlow(app) { app.authClient.login(email, password) }
                } finally {
                    // Cancelling the view lifecycle scope can run this finally after
                    // onDestroyView. The null check keeps setBusy from reading a cleared binding.
                    if (_binding != null) setBusy(false)
                }
            }
        }
        binding.codeLoginButton.setOnClickListener {
            val code = binding.codeInput.text?.toString().orEmpty()
            binding.loginError.text = ""
            setBusy(true)
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // Same sequence as the e-mail button, with the connection code as the only
                    // input.
                    runLoginFlow(app) { app.authClient.loginWithConnectionCode(code) }
                } finally {
                    if (_binding != null) setBusy(false)
                }
            }
        }
        binding.registerLink.setOnClickListener {
            findNavController().navigate(R.id.registerFragment)
        }
        binding.recoveryLink.setOnClickListener {
            findNavController().navigate(R.id.recoveryFragment)
        }
    }

    /**
     * Both buttons are toggled together, so a second login cannot start from this screen while one
     * is running.
     */
    private fun setBusy(busy: Boolean) {
        binding.emailLoginButton.isEnabled = !busy
        binding.codeLoginButton.isEnabled = !busy
    }

    /**
     * loginCall is blocking and is run on Dispatchers.IO. Its sessionToken feeds bindDevice and
     * getMe, so login must come first.
     */
    private suspend fun runLoginFlow(
        app: LocustAndroidApp,
        loginCall: () -> LoginResult,
    ) {
        try {
            val login = withContext(Dispatchers.IO) { loginCall() }
            val bind = withContext(Dispatchers.IO) {
                app.authClient.bindDevice(login.sessionToken, "Android")
            }
            // A failed profile lookup is tolerated; the login e-mail is used instead.
            val me = withContext(Dispatchers.IO) {
                runCatching { app.authClient.getMe(login.sessionToken) }.getOrNull()
            }
            // The stored e-mail is the profile e-mail when it is non-blank, otherwise the login
            // e-mail, otherwise "account". For example, with a failed lookup and a login e-mail of
            // "a@b", "a@b" is stored.
            app.sessionStore.save(
                PersistedUserSession(
                    sessionToken = login.sessionToken,
                    sessionExpiresUtc = login.expiresUtc,
                    deviceSessionToken = bind.deviceSessionToken,
                    deviceSessionExpiresUtc = bind.deviceSessionExpiresUtc,
                    email = me?.email?.takeIf { it.isNotBlank() }
                        ?: login.email.ifBlank { "account" },
                    userId = login.userId,
                    registeredDeviceId = bind.registeredDeviceId,
                ),
            )
            if (AccountOnboardingStore.pendingAfterRegistration) {
                // The flag is cleared before onboarding is marked, so it triggers only once per
                // registration.
                AccountOnboardingStore.pendingAfterRegistration = false
                app.onboardingStore.markRoutingOnboardingPending(login.userId)
                LocustLog.stage("ONBOARDING_PENDING", "userId=${login.userId}")
                (activity as? MainActivity)?.requestRoutingOnboardingOffer()
            }
            // Reached only when every step succeeded; any exception keeps the user on this screen.
            findNavController().popBackStack()
        } catch (e: LocustAuthException) {
            LocustLog.error("AUTH_UI_FAIL", "kind=${e.kind}; backend=${e.backendError ?: "-"}")
            binding.loginError.text = e.toUserMessageRu()
        } catch (e: CancellationException) {
            // Rethrown so the generic Exception catch below cannot swallow coroutine cancellation.
            throw e
        } catch (e: Exception) {
            LocustLog.error("AUTH_UI_FAIL", e::class.java.simpleName, e)
            binding.loginError.text = "Ошибка ответа сервера LOCUST."
        }
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
