package ru.dalsanor.android.apps

/**
 * Which traffic enters the tunnel. Stored by name in [AppSelectionStore].
 */
enum class VpnRoutingMode {
    WholeDevice,
    SelectedAppsOnly,
}
