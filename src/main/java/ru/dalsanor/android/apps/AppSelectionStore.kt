/*
 * Persists the per-app VPN selection and the routing mode in private SharedPreferences. The
 * package set is stored as a JSON array string that the getter parses back on each read, and
 * toggle does a read-modify-write through that same property.
 */
package ru.dalsanor.android.apps

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class AppSelectionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var selectedPackages: Set<String> get() {
        // A missing key means nothing has been selected yet.
        val raw = prefs.getString(KEY_PACKAGES, null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    // Entries are trimmed and blanks dropped, and the set collapses duplicates, so
                    // ["a"," a",""] reads as {"a"}.
                    val p = arr.optString(i).trim()
                    if (p.isNotEmpty()) add(p)
                }
            }
        } catch (_: Exception) {
            // Corrupt JSON reads as an empty selection instead of throwing.
            emptySet()
        }
    }

    set(packages) {
        val arr = JSONArray()
        // Sorting makes the same set always serialize to the same string, for example {"b","a"}
        // becomes ["a","b"].
        packages.sorted().forEach { arr.put(it) }
        prefs.edit().putString(KEY_PACKAGES, arr.toString()).apply()
    }

    /**
     * Returns whether the package is selected after the call, so with {a} selected, toggle("a")
     * gives false and toggle("b") gives true.
     */
    fun toggle(packageName: String): Boolean {
        val current = selectedPackages.toMutableSet()
        val after = if (current.contains(packageName)) {
            current.remove(packageName)
            false
        } else {
            current.add(packageName)
            true
        }
        selectedPackages = current
        return after
    }

    var routingMode: VpnRoutingMode get() {
        val name = prefs.getString(KEY_MODE, VpnRoutingMode.SelectedAppsOnly.name)
        // An unknown stored name falls back to SelectedAppsOnly, the same default used when the
        // key is missing.
        return runCatching { VpnRoutingMode.valueOf(name!!) }.getOrElse { VpnRoutingMode.SelectedAppsOnly }
    }

    set(mode) {
        prefs.edit().putString(KEY_MODE, mode.name).apply()
    }

    private companion object {
        const val PREFS = "locust_app_selection_v1"
        const val KEY_PACKAGES = "selected_packages_json"
        const val KEY_MODE = "routing_mode"
    }
}
