/*
 * Shows the routing onboarding as a three-page dialog and reports once when it ends. page selects
 * the visible page and is saved across recreation. Buttons and system back change page, and render
 * redraws pages, buttons and dots from it. Close, skip, Start on the last page, back on page 1 and
 * cancellation all go through finish.
 */
package ru.dalsanor.android.onboarding

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

import ru.dalsanor.android.R
import ru.dalsanor.android.databinding.DialogRoutingOnboardingBinding

/** Трёхстраничный диалог онбординга маршрутизации. */
class RoutingOnboardingDialogFragment : DialogFragment() {

    private var _binding: DialogRoutingOnboardingBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding: DialogRoutingOnboardingBinding get() = _binding!!

    private var page = 1
    /**
     * Makes the callback and dismissal happen once, even when a button press and onCancel both
     * reach finish.
     */
    private var finished = false

    /**
     * It is not saved in the instance state, so after recreation it stays null until the host sets
     * it again.
     */
    var onFinished: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_Locust_OnboardingDialog)
        // Restores the page after recreation; a new dialog starts on page 1.
        page = savedInstanceState?.getInt(KEY_PAGE, 1) ?: 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = DialogRoutingOnboardingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCanceledOnTouchOutside(false)
        // Back is consumed on ACTION_UP, so it steps back a page instead of cancelling the dialog;
        // only on page 1 does it close the dialog through finish.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                onSystemBack()
                true
            } else {
                false
            }
        }

        binding.closeButton.setOnClickListener { finish() }
        binding.skipButton.setOnClickListener { finish() }
        binding.backButton.setOnClickListener {
            if (page > 1) {
                page--
                render()
            }
        }
        // On the last page the primary button finishes instead of advancing; for example, pressing
        // it on page 3 calls finish.
        binding.primaryButton.setOnClickListener {
            if (page < PAGE_COUNT) {
                page++
                render()
            } else {
                finish()
            }
        }

        // The row texts and colours never depend on page, so they are bound once here and render
        // leaves them alone.
        bindRouteRows()
        render()
    }

    private fun bindRouteRows() {
        binding.routeChrome.appName.setText(R.string.onboarding_route_chrome)
        binding.routeChrome.routeLabel.setText(R.string.onboarding_route_vpn_de)
        binding.routeChrome.routeLabel.setTextColor(resources.getColor(R.color.locust_green, null))

        binding.routeTelegram.appName.setText(R.string.onboarding_route_telegram)
        binding.routeTelegram.routeLabel.setText(R.string.onboarding_route_vpn_de)
        binding.routeTelegram.routeLabel.setTextColor(resources.getColor(R.color.locust_green, null))

        binding.routeGame.appName.setText(R.string.onboarding_route_game)
        binding.routeGame.routeLabel.setText(R.string.onboarding_route_direct)
        binding.routeGame.routeLabel.setTextColor(resources.getColor(R.color.locust_text_secondary, null))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_PAGE, page)
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog window exists, to full width with a height that follows
        // the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    override fun onCancel(dialog: DialogInterface) {
        // finish runs before super, so onFinished also fires when the dialog is cancelled.
        finish()
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private fun onSystemBack() {
        if (page > 1) {
            page--
            render()
        } else {
            finish()
        }
    }

    private fun finish() {
        if (finished) return
        finished = true
        // The callback is cleared before it runs, so a call back into finish cannot run it twice.
        // isAdded stops dismissal of a detached fragment, and allowing state loss means finishing
        // after state was saved does not throw.
        val callback = onFinished
        onFinished = null
        callback?.invoke()
        if (isAdded) dismissAllowingStateLoss()
    }

    private fun render() {
        binding.page1.visibility = if (page == 1) View.VISIBLE else View.GONE
        binding.page2.visibility = if (page == 2) View.VISIBLE else View.GONE
        binding.page3.visibility = if (page == 3) View.VISIBLE else View.GONE

        binding.backButton.visibility = if (page > 1) View.VISIBLE else View.GONE
        binding.skipButton.visibility = if (page < PAGE_COUNT) View.VISIBLE else View.GONE
        binding.primaryButton.text = if (page >= PAGE_COUNT) {
            getString(R.string.onboarding_start)
        } else {
            getString(R.string.onboarding_next)
        }

        // The dots fill up cumulatively: on page 2, dots 1 and 2 are active and dot 3 is inactive.
        binding.dot1.setBackgroundResource(
            if (page >= 1) R.drawable.bg_onboarding_dot_active else R.drawable.bg_onboarding_dot_inactive,
        )
        binding.dot2.setBackgroundResource(
            if (page >= 2) R.drawable.bg_onboarding_dot_active else R.drawable.bg_onboarding_dot_inactive,
        )
        binding.dot3.setBackgroundResource(
            if (page >= 3) R.drawable.bg_onboarding_dot_active else R.drawable.bg_onboarding_dot_inactive,
        )
    }

    companion object {
        const val TAG = "RoutingOnboardingDialog"
        private const val KEY_PAGE = "page"
        private const val PAGE_COUNT = 3

        fun newInstance(): RoutingOnboardingDialogFragment = RoutingOnboardingDialogFragment()
    }
}
