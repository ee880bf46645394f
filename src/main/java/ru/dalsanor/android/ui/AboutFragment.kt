/*
 * Inflates the about screen's view binding, fills its version label from build constants once the
 * view exists, and drops the binding when the view is destroyed.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.dalsanor.android.BuildConfig
import ru.dalsanor.android.databinding.FragmentAboutBinding

/**
 * Экран «О приложении»: показывает версию приложения.
 */
class AboutFragment : Fragment() {

    private var _binding: FragmentAboutBinding? = null
    /**
     * Non-null access to the binding is valid only between onCreateView and onDestroyView; outside
     * that span the getter throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAboutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val version = LocustUiPresentation.cleanVersionName(BuildConfig.VERSION_NAME)
        // The label is "Android", the cleaned version, then the version code in brackets.
        binding.aboutVersion.text = "Android $version (${BuildConfig.VERSION_CODE})"
    }

    override fun onDestroyView() {
        // The fragment can outlive its view, so the binding is released here.
        _binding = null
        super.onDestroyView()
    }
}
