/*
 * Shows the installed apps as a checkable, searchable list and saves the checked package names to
 * the app's selection store. onViewCreated wires the search field, system-app switch and clear
 * button, then loads the app list off the main thread and builds the adapter with the stored
 * selection. The search and switch handlers both call applyFilter, which narrows the cached full
 * list and passes it to the adapter. Each checkbox change updates the adapter's own selected set
 * and the store, then refreshes the count and the reconnect hint.
 */
package ru.dalsanor.android.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.apps.InstalledAppInfo
import ru.dalsanor.android.databinding.FragmentAppsBinding
import ru.dalsanor.android.databinding.ItemAppBinding
import ru.dalsanor.android.vpn.DalsaNorService
import ru.dalsanor.android.vpn.VpnConnectionState

class AppsFragment : Fragment() {

    private var _binding: FragmentAppsBinding? = null
    private val binding get() = _binding!!

    /**
     * Stays null until the app list has loaded, so filtering or clearing before then leaves the
     * list untouched.
     */
    private var adapter: AppsAdapter? = null
    /**
     * Holds the full unfiltered list, so every filter pass starts from all apps, and clearing the
     * query brings back every row.
     */
    private var allApps: List<InstalledAppInfo> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentAppsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = requireActivity().application as LocustAndroidApp
        binding.appsList.layoutManager = LinearLayoutManager(requireContext())

        binding.appsShowSystem.setOnCheckedChangeListener { _, _ ->
            applyFilter()
        }

        // The store and the adapter each keep their own selection, so both are cleared here.
        binding.appsClear.setOnClickListener {
            app.appSelectionStore.selectedPackages = emptySet()
            adapter?.clearSelection()
            updateCount(0)
            maybeShowReconnectHint()
        }

        binding.appsSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                applyFilter()
            }
        })

        // Tied to the view's lifecycle, so the load is cancelled when the view is destroyed rather
        // than touching a released binding.
        viewLifecycleOwner.lifecycleScope.launch {
            allApps = withContext(Dispatchers.IO) {
                app.appEnumerator.listUserSelectableApps()
            }
            val selected = app.appSelectionStore.selectedPackages
            // Starts with no items, and applyFilter below fills it using the current query and
            // switch state. onToggle reads the store fresh on each change, so a clear done earlier
            // is respected. For example, with the store at {a}, checking b saves {a, b} and shows
            // 2.
            adapter = AppsAdapter(
                items = emptyList(),
                selected = selected,
                onToggle = { pkg, checked ->
                    val next = app.appSelectionStore.selectedPackages.toMutableSet()
                    if (checked) next.add(pkg) else next.remove(pkg)
                    app.appSelectionStore.selectedPackages = next
                    updateCount(next.size)
                    maybeShowReconnectHint()
                },
            )
            binding.appsList.adapter = adapter
            applyFilter()
            updateCount(selected.size)
        }
    }

    private fun applyFilter() {
        // A null field gives an empty query, and "  Maps " becomes "maps".
        val q = binding.appsSearch.text?.toString()?.trim()?.lowercase().orEmpty()
        val showSystem = binding.appsShowSystem.isChecked
        // System apps are dropped unless the switch is on. An empty query keeps the rest, and
        // otherwise the label or package name must contain the query, ignoring case. For example,
        // "goo" matches package "com.google.x".
        val filtered = allApps.filter { item ->
            if (!showSystem && item.isSystem) return@filter false
            if (q.isEmpty()) return@filter true
            item.label.lowercase().contains(q) || item.packageName.lowercase().contains(q)
        }
        adapter?.replaceItems(filtered)
    }

    private fun updateCount(count: Int) {
        binding.appsSelectedCount.text = getString(R.string.apps_selected_count, count)
    }

    /**
     * The hint is visible only while the state is Connected, Connecting or Preparing.
     */
    private fun maybeShowReconnectHint() {
        val s = DalsaNorService.state.value
        val active = s == VpnConnectionState.Connected ||
            s == VpnConnectionState.Connecting ||
            s == VpnConnectionState.Preparing
        binding.appsReconnectHint.visibility = if (active) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    private class AppsAdapter(
        private var items: List<InstalledAppInfo>,
        selected: Set<String>,
        private val onToggle: (String, Boolean) -> Unit,
    ) : RecyclerView.Adapter<AppsAdapter.VH>() {

        /**
         * Copied so the adapter can change its set without changing the caller's.
         */
        private val selected = selected.toMutableSet()

        class VH(val binding: ItemAppBinding) : RecyclerView.ViewHolder(binding.root)

        fun replaceItems(next: List<InstalledAppInfo>) {
            items = next
            notifyDataSetChanged()
        }

        fun clearSelection() {
            selected.clear()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val b = ItemAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(b)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.binding.appLabel.text = item.label
            holder.binding.appIcon.setImageDrawable(item.icon)
            // A recycled holder still has the previous row's listener, so the listener is removed
            // before setting isChecked. Otherwise that listener would fire onToggle for the old
            // package.
            holder.binding.appSelected.setOnCheckedChangeListener(null)
            holder.binding.appSelected.isChecked = selected.contains(item.packageName)
            // Flipping the checkbox fires the listener set below, so a row tap and a checkbox tap
            // follow the same path.
            holder.binding.root.setOnClickListener {
                holder.binding.appSelected.isChecked = !holder.binding.appSelected.isChecked
            }
            // Updates the adapter's set first, then hands the change to onToggle, which writes it
            // to the store.
            holder.binding.appSelected.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selected.add(item.packageName)
                } else {
                    selected.remove(item.packageName)
                }
                onToggle(item.packageName, isChecked)
            }
        }
    }
}
