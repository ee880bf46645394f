/*
 * Shows the channels from the app's channel catalog as a list of countries and lets the user
 * choose one. Each load runs a blocking catalog call on the IO dispatcher inside the view's
 * lifecycle scope. The list is then rebuilt on the main thread with a new adapter. The first
 * display only loads the catalog if needed, while every resume forces a refresh. Tapping a
 * selectable row stores its countryId as the catalog's selected country and rebuilds the list.
 * Tapping a row that is not selectable shows a dialog with the country_maintenance message. The
 * view binding exists only from onCreateView until onDestroyView.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.channels.VpnChannel
import ru.dalsanor.android.databinding.FragmentCountriesBinding
import ru.dalsanor.android.databinding.ItemCountryBinding

class CountriesFragment : Fragment() {

    private var _binding: FragmentCountriesBinding? = null
    /**
     * Throws if used outside the view's lifetime, which is why the async path checks _binding
     * before binding.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _binding = FragmentCountriesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.countriesList.layoutManager = LinearLayoutManager(requireContext())
        // On first display, onResume follows this call, so a forced refresh is launched as well
        // and the list is bound twice.
        reloadCatalogAndBind()
    }

    override fun onResume() {
        super.onResume()
        reloadCatalogAndBind(forceRefresh = true)
    }

    private fun reloadCatalogAndBind(forceRefresh: Boolean = false) {
        val app = requireActivity().application as LocustAndroidApp
        // The coroutine is tied to the view's lifecycle, not the fragment's, so it is cancelled
        // when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                if (forceRefresh) {
                    app.channelCatalog.refreshBlocking()
                } else {
                    app.channelCatalog.ensureRemoteLoadedBlocking()
                }
            }
            // The view may have been destroyed while the blocking load ran, so binding is skipped
            // unless the fragment is still attached and has a binding.
            if (isAdded && _binding != null) {
                bindList(app)
            }
        }
    }

    private fun bindList(app: LocustAndroidApp) {
        val selected = app.channelCatalog.selectedCountryId
        // The selected id is fixed in the adapter when it is built, so a selection change needs a
        // new adapter, which bindList creates each time.
        binding.countriesList.adapter = CountriesAdapter(
            items = app.channelCatalog.list(),
            selectedCountryId = selected,
            onClick = { channel ->
                if (!channel.isSelectable) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(channel.name)
                        .setMessage(R.string.country_maintenance)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show()
                } else {
                    app.channelCatalog.selectedCountryId = channel.countryId
                    // Rebinding moves the check mark to the newly selected country.
                    bindList(app)
                }
            },
        )
    }

    override fun onDestroyView() {
        // Releases the view references so the fragment does not hold a destroyed view hierarchy.
        _binding = null
        super.onDestroyView()
    }

    private class CountriesAdapter(
        private val items: List<VpnChannel>,
        private val selectedCountryId: String,
        private val onClick: (VpnChannel) -> Unit,
    ) : RecyclerView.Adapter<CountriesAdapter.VH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = ItemCountryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(b)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val channel = items[position]
            holder.binding.countryName.text = channel.name
            holder.binding.countryStatus.text =
                LocustUiPresentation.countryAvailabilityLabel(channel.availability)
            // If several selectable channels share the selected countryId, each one shows the
            // mark; unselectable channels never do.
            val isSelected = channel.countryId == selectedCountryId && channel.isSelectable
            holder.binding.countrySelectedMark.visibility =
                if (isSelected) View.VISIBLE else View.GONE
            // Dims unselectable rows to 55% opacity.
            holder.binding.root.alpha = if (channel.isSelectable) 1f else 0.55f
            holder.binding.countryFlag.apply {
                setImageResource(
                    CountryFlagResolver.resolveDrawableRes(holder.binding.root.context, channel.countryId),
                )
                visibility = View.VISIBLE
            }
            // Set on every bind, so a recycled holder reports the channel it currently shows.
            holder.binding.root.setOnClickListener { onClick(channel) }
        }

        class VH(val binding: ItemCountryBinding) : RecyclerView.ViewHolder(binding.root)
    }
}
