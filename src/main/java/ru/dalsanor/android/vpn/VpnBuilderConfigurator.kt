package ru.dalsanor.android.vpn

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import ru.dalsanor.android.apps.AppSelectionStore
import ru.dalsanor.android.apps.VpnRoutingMode

/**
 * Builds a [VpnService.Builder] configured per the user's [VpnRoutingMode].
 *
 * - [VpnRoutingMode.SelectedAppsOnly]: only the validated selection enters the TUN;
 *   Locust itself is always excluded.
 * - [VpnRoutingMode.WholeDevice]: the full IPv4 range is routed and Locust itself is
 *   `addDisallowedApplication`-ed.
 *
 * Resolution helpers ([planAllowedPackages], [resolveAllowList]) do not touch the platform
 * builder; only [establish] does.
 */
internal object VpnBuilderConfigurator {
    private const val TAG = "DalsaNorBuilder"
    private const val SESSION_NAME = "LOCUST VPN"

    /** TUN address assigned to the device. */
    const val TUN_IPV4 = "10.68.0.2"
    /**
     * A /32 prefix gives the TUN a single host address.
     */
    const val TUN_PREFIX = 32

    /** DNS server pushed to apps inside the tunnel. */
    const val MAP_DNS_IPV4 = "10.68.0.3"
    const val MTU = 1500

    /** Routing mode together with the packages to allow into the tunnel. */
    data class Plan(
        val mode: VpnRoutingMode,
        /** Only meaningful when [mode] == [VpnRoutingMode.SelectedAppsOnly]. */
        val allowedPackages: List<String>,
    )

    /** Resolve a routing [Plan] from the user's selection, validating against [packageInstalled]. */
    fun planAllowedPackages(
        selectionStore: AppSelectionStore,
        selfPackageName: String,
        packageInstalled: (String) -> Boolean,
    ): Result<Plan> =
        when (val mode = selectionStore.routingMode) {
            VpnRoutingMode.WholeDevice -> Result.success(Plan(mode, emptyList()))
            VpnRoutingMode.SelectedAppsOnly -> {
                val allowed =
                    selectionStore.selectedPackages
                        .filter { it != selfPackageName }
                        .filter(packageInstalled)
                when {
                    // Checked before the filtered list so an empty selection gets its own message
                    // rather than "not installed".
                    selectionStore.selectedPackages.isEmpty() ->
                        Result.failure(IllegalStateException("Select at least one application before connecting."))
                    allowed.isEmpty() ->
                        Result.failure(IllegalStateException("None of the selected applications are installed."))
                    else -> Result.success(Plan(mode, allowed))
                }
            }
        }

    /** Apply [plan] to a fresh builder and establish the TUN, or return a [EstablishResult.Failure]. */
    fun establish(
        service: VpnService,
        plan: Plan,
        selfPackageName: String,
    ): EstablishResult {
        val builder =
            service.Builder()
                .setSession(SESSION_NAME)
                .setMtu(MTU)
                .addAddress(TUN_IPV4, TUN_PREFIX)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(MAP_DNS_IPV4)

        val addedPackages = ArrayList<String>()
        when (plan.mode) {
            VpnRoutingMode.SelectedAppsOnly -> {
                for (pkg in plan.allowedPackages) {
                    // The plan is not guaranteed to come from planAllowedPackages, so Locust is
                    // excluded here again.
                    if (pkg == selfPackageName) continue
                    try {
                        builder.addAllowedApplication(pkg)
                        addedPackages += pkg
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.w(TAG, "Skipping uninstalled package: $pkg")
                    }
                }
                // A builder with no allowed applications routes every app, so an empty allow-list
                // must fail rather than silently become whole-device.
                if (addedPackages.isEmpty()) {
                    return EstablishResult.Failure("None of the selected applications are installed.")
                }
            }
            VpnRoutingMode.WholeDevice -> {
                try {
                    builder.addDisallowedApplication(selfPackageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.w(TAG, "Could not disallow self package", e)
                }
            }
        }

        // A null result means no TUN was created, and the caller receives a Failure instead.
        val tun =
            builder.establish()
                ?: return EstablishResult.Failure("VpnService.Builder.establish() returned null (permission revoked?).")
        // Reports only the packages the builder took; whole-device mode allows none by name.
        return EstablishResult.Success(tun, plan.mode, addedPackages)
    }

    sealed class EstablishResult {
        data class Success(
            val tun: ParcelFileDescriptor,
            val mode: VpnRoutingMode,
            val allowedPackages: List<String>,
        ) : EstablishResult()

        data class Failure(val reason: String) : EstablishResult()
    }

    /** Result of mapping a user selection to a safe allow-list (or a whole-device decision). */
    sealed class AllowListResult {
        /** SelectedAppsOnly with a non-empty, validated allow-list. */
        data class Allowed(val packages: List<String>) : AllowListResult()

        /** SelectedAppsOnly but nothing was selected. */
        data object EmptySelection : AllowListResult()

        /** Every selected package was filtered out (self / not installed). */
        data object NoValidPackages : AllowListResult()

        /** WholeDevice: full internet routing with [disallowedSelf] excluded. */
        data class WholeDevice(val disallowedSelf: String) : AllowListResult()
    }

    /** Map the raw selection to a safe allow-list. */
    fun resolveAllowList(
        selected: Set<String>,
        selfPackageName: String,
        installed: Set<String>,
        mode: VpnRoutingMode = VpnRoutingMode.SelectedAppsOnly,
    ): AllowListResult {
        // WholeDevice ignores the selection entirely, even when it is empty.
        if (mode == VpnRoutingMode.WholeDevice) {
            return AllowListResult.WholeDevice(selfPackageName)
        }
        if (selected.isEmpty()) return AllowListResult.EmptySelection
        val validated =
            selected
                .filter { it != selfPackageName }
                .filter { it in installed }
        // For example, selecting only Locust plus one uninstalled package yields NoValidPackages,
        // not EmptySelection.
        if (validated.isEmpty()) return AllowListResult.NoValidPackages
        return AllowListResult.Allowed(validated)
    }
}
