/*
 * Runs the registration screen: it fetches a CAPTCHA challenge, sends an email verification code
 * once the challenge is answered, and then creates the account from email, password and code.
 * loadChallenge stores the challenge id in challengeId, and the send-code handler reads it from
 * there. Every network call runs on Dispatchers.IO inside the view lifecycle scope, and the result
 * is written back to the binding on the main thread. After a successful registration the screen
 * sets the onboarding flag and pops itself off the back stack.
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
import ru.dalsanor.android.auth.LocustAuthException
import ru.dalsanor.android.databinding.FragmentRegisterBinding
import ru.dalsanor.android.onboarding.AccountOnboardingStore

class RegisterFragment : Fragment() {
    private var _binding: FragmentRegisterBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, because _binding is null outside that
     * window and the !! would throw.
     */
    private val binding get() = _binding!!
    /**
     * Stays null until the first challenge loads, and is replaced each time loadChallenge
     * succeeds.
     */
    private var challengeId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRegisterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        // Starts the first fetch before the listeners are attached, so a quick tap can arrive
        // before challengeId is set.
        loadChallenge(app)
        binding.sendCodeButton.setOnClickListener {
            val email = binding.registerEmail.text?.toString().orEmpty()
            val answer = binding.captchaAnswer.text?.toString().orEmpty()
            val id = challengeId
            // Stops the request when no challenge has loaded yet, for example when the CAPTCHA
            // fetch failed.
            if (id.isNullOrBlank()) {
                binding.registerError.text = "CAPTCHA ещё не загружена."
                return@setOnClickListener
            }
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { app.authClient.sendRegisterCode(email, id, answer) }
                    binding.registerError.text = "Код отправлен на email."
                } catch (error: LocustAuthException) {
                    binding.registerError.text = error.toUserMessageRu()
                    // Fetches a new challenge after any failed send, so the next attempt is made
                    // against a fresh question.
                    loadChallenge(app)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    binding.registerError.text = "Не удалось отправить код."
                    loadChallenge(app)
                }
            }
        }
        binding.registerConfirm.setOnClickListener {
            val email = binding.registerEmail.text?.toString().orEmpty()
            val password = binding.registerPassword.text?.toString().orEmpty()
            val code = binding.verificationCode.text?.toString().orEmpty()
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { app.authClient.register(email, password, code) }
                    // Set before navigating away, so the screen shown after registration can read
                    // the flag.
                    AccountOnboardingStore.pendingAfterRegistration = true
                    binding.registerError.text = "Аккаунт создан. Войдите."
                    findNavController().popBackStack()
                } catch (error: LocustAuthException) {
                    binding.registerError.text = error.toUserMessageRu()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    binding.registerError.text = "Не удалось создать аккаунт."
                }
            }
        }
    }

    private fun loadChallenge(app: LocustAndroidApp) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val challenge = withContext(Dispatchers.IO) { app.authClient.createRegisterChallenge() }
                challengeId = challenge.challengeId
                binding.captchaQuestion.text = challenge.question
                // An empty domain list clears the hint, while a list such as [a.ru, b.ru] is shown
                // joined with commas.
                binding.registerDomains.text = if (challenge.allowedDomains.isEmpty()) {
                    ""
                } else {
                    "Допустимые домены: ${challenge.allowedDomains.joinToString(", ")}"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                binding.registerError.text = "Не удалось загрузить CAPTCHA."
            }
        }
    }

    override fun onDestroyView() {
        // Releases the view hierarchy so the fragment does not hold on to views after they are
        // destroyed.
        _binding = null
        super.onDestroyView()
    }
}
