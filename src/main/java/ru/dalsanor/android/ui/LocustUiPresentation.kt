/*
 * Turns VPN connection state, routing mode, channel availability and account data into the
 * Russian-language labels and enable flags the UI shows. Each function is a stateless conversion,
 * so there is no shared state and no required call order. A null account result produces a dash or
 * an empty string rather than an error. settingsVersionLine builds on cleanVersionName, and
 * containsPrototypeLeak screens arbitrary text for internal terms.
 */
package ru.dalsanor.android.ui

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.dalsanor.android.apps.VpnRoutingMode
import ru.dalsanor.android.auth.AuthMeResult
import ru.dalsanor.android.channels.ChannelAvailability
import ru.dalsanor.android.channels.VpnChannel
import ru.dalsanor.android.vpn.VpnConnectionState

/** Presentation helpers for UI labels — no protocol or transport label mapping. */
object LocustUiPresentation {
    fun statusLabel(state: VpnConnectionState): String =
        when (state) {
            VpnConnectionState.Disconnected -> "Отключено"
            // Preparing and Connecting share one label, so the user sees a single in-progress
            // state.
            VpnConnectionState.Preparing,
            VpnConnectionState.Connecting,
            -> "Подключение…"
            VpnConnectionState.Connected -> "Подключено"
            VpnConnectionState.Disconnecting -> "Отключение…"
            VpnConnectionState.Failed -> "Ошибка"
        }

    fun connectButtonLabel(state: VpnConnectionState): String =
        when (state) {
            // While Preparing or Connecting, the button already reads as disconnect, matching the
            // enabled flag below.
            VpnConnectionState.Preparing,
            VpnConnectionState.Connecting,
            VpnConnectionState.Connected,
            -> "Отключить"
            VpnConnectionState.Disconnecting -> "Отключение…"
            VpnConnectionState.Disconnected,
            VpnConnectionState.Failed,
            -> "Подключить"
        }

    /**
     * Only Disconnecting disables the action; Failed and Disconnected both allow a fresh attempt.
     */
    fun isConnectActionEnabled(state: VpnConnectionState): Boolean =
        state != VpnConnectionState.Disconnecting

    fun routingSummary(mode: VpnRoutingMode, selectedCount: Int): String =
        when (mode) {
            VpnRoutingMode.WholeDevice -> "Весь телефон через VPN"
            VpnRoutingMode.SelectedAppsOnly -> "Только выбранные приложения · $selectedCount"
        }

    fun countryAvailabilityLabel(availability: ChannelAvailability): String =
        when (availability) {
            ChannelAvailability.Enabled -> "Доступен"
            ChannelAvailability.Maintenance -> "Временно недоступен"
            ChannelAvailability.Disabled -> "Недоступен"
        }

    /**
     * A null channel and a non-selectable channel both yield false.
     */
    fun canConnectToChannel(channel: VpnChannel?): Boolean = channel?.isSelectable == true

    fun subscriptionLabel(me: AuthMeResult?): String {
        if (me == null) return "—"
        val base =
            when {
                // The Expired check runs first, so an expired premium plan shows as expired; the
                // premium match is case-insensitive on either planCode or entitlementKind.
                me.subscriptionStatus.equals("Expired", ignoreCase = true) -> "Истёк"
                me.planCode.contains("premium", ignoreCase = true) ||
                    me.entitlementKind.contains("Premium", ignoreCase = true) -> "Premium"
                else -> "Free"
            }
        // Instant.EPOCH serves as the no-expiry marker and drops the suffix; otherwise the month
        // name follows the default locale and the date uses the device's default zone.
        val expiry =
            if (me.expiresUtc == Instant.EPOCH) {
                ""
            } else {
                val fmt = DateTimeFormatter.ofPattern("d MMMM yyyy").withZone(ZoneOffset.systemDefault())
                " · до ${fmt.format(me.expiresUtc)}"
            }
        return base + expiry
    }

    fun planCodeLabel(me: AuthMeResult?): String =
        me?.planCode?.replace('_', ' ')?.ifBlank { "—" } ?: "—"

    fun statusSubscriptionLabel(me: AuthMeResult?): String =
        me?.subscriptionStatus?.trim()?.ifEmpty { "—" }?.takeIf { !it.equals("None", ignoreCase = true) } ?: "—"

    fun devicesLabel(me: AuthMeResult?): String =
        if (me == null) {
            ""
        } else {
            "Устройства: ${me.registeredDeviceCount} / ${me.registeredDeviceLimit}"
        }

    fun activeVpnLabel(me: AuthMeResult?): String =
        if (me == null) {
            ""
        } else {
            "Активные VPN: ${me.activeVpnDeviceCount} / ${me.activeVpnDeviceLimit}"
        }

    fun maskConnectionCode(code: String?, revealed: Boolean): String {
        if (code.isNullOrBlank()) return "—"
        // The mask is never shorter than 8 bullets, so a 5-character code shows 8 bullets and a
        // 12-character code shows 12.
        return if (revealed) code else "•".repeat(code.length.coerceAtLeast(8))
    }

    /**
     * Everything from the first hyphen on is dropped, so "1.4.2-debug" becomes "1.4.2"; text
     * without a hyphen is returned whole.
     */
    fun cleanVersionName(raw: String): String = raw.substringBefore("-")

    fun settingsVersionLine(versionName: String): String = "Версия ${cleanVersionName(versionName)}"

    fun containsPrototypeLeak(text: String): Boolean {
        // Lowercasing with Locale.ROOT keeps matching case-insensitive regardless of device
        // locale; any single substring hit returns true.
        val lower = text.lowercase(Locale.ROOT)
        return listOf(
            "phase 01",
            "phase 02",
            "phase 03",
            "phase01",
            "phase02",
            "mvp",
            "tun2socks",
            "hev-socks",
            "gateway:",
            "selected apps:",
            "(enabled)",
            "developer",
        ).any { lower.contains(it) }
    }
}
