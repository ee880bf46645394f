/*
 * Runs a two-step password recovery screen. When the view is created it fetches a CAPTCHA
 * challenge, stores its id and shows its question. The send button passes the email, that
 * challenge id and the typed answer to request a code. The confirm button passes the email, code
 * and new password. All auth calls run on Dispatchers.IO inside the view's lifecycle scope, and
 * every outcome is written to the one error text view.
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
import ru.dalsanor.android.databinding.FragmentRecoveryBinding

class RecoveryFragment : Fragment() {

    private var _binding: FragmentRecoveryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Stays null until loadChallenge succeeds, and the send button refuses to proceed while it is
     * null or blank.
     */
    private var challengeId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRecoveryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        loadChallenge(app)

        binding.recoverySendCode.setOnClickListener {
            val email = binding.recoveryEmail.text?.toString().orEmpty()
            val captchaAnswer = binding.recoveryCaptchaAnswer.text?.toString().orEmpty()
            // Copying the field into a local lets the null check smart-cast it, and the coroutine
            // keeps the id read at click time even if a reload replaces the field.
            val activeChallenge = challengeId
            if (activeChallenge.isNullOrBlank()) {
                binding.recoveryError.text = "CAPTCHA ещё не загружена."
                return@setOnClickListener
            }
            // The view's scope is cancelled when the view is destroyed, so the continuation does
            // not touch a cleared binding.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        app.authClient.sendPasswordRecoveryCode(email, activeChallenge, captchaAnswer)
                    }
                    binding.recoveryError.text = "Код отправлен на email."
                } catch (e: LocustAuthException) {
                    binding.recoveryError.text = e.toUserMessageRu()
                    // Both failure paths fetch a new challenge, so a new question replaces the one
                    // just answered.
                    loadChallenge(app)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    binding.recoveryError.text = "Не удалось отправить код."
                    loadChallenge(app)
                }
            }
        }
        // Confirming does not need a challenge; it reads the same email field again when clicked.
        binding.recoveryConfirm.setOnClickListener {
            val email = binding.recoveryEmail.text?.toString().orEmpty()
            val code = binding.recoveryVerificationCode.text?.toString().orEmpty()
            val newPassword = binding.recoveryNewPassword.text?.toString().orEmpty()
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        app.authClient.confirmPasswordRecovery(email, code, newPassword)
                    }
                    binding.recoveryError.text = "Пароль изменён. Войдите."
                    findNavController().popBackStack()
                } catch (e: LocustAuthException) {
                    binding.recoveryError.text = e.toUserMessageRu()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    binding.recoveryError.text = "Не удалось сменить пароль."
                }
            }
        }
    }

    /**
     * Each call launches on its own, so overlapping calls finish in any order and the last one to
     * finish sets the id and question. A failure leaves the previous challengeId in place.
     */
    private fun loadChallenge(app: LocustAndroidApp) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val challenge = withContext(Dispatchers.IO) { app.authClient.createPasswordRecoveryChallenge() }
                challengeId = challenge.challengeId
                binding.recoveryCaptchaQuestion.text = challenge.question
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                binding.recoveryError.text = "Не удалось загрузить CAPTCHA."
            }
        }
    }

    override fun onDestroyView() {
        // The binding is released before super, so the fragment holds no reference to the
        // destroyed view.
        _binding = null
        super.onDestroyView()
    }
}
