/*
 * Watches internet-capable networks through a connectivity callback, logging when one becomes
 * available or changes transport and calling the supplied lambda whenever one is lost. The
 * registered flag keeps start and stop idempotent, so stop unregisters only after a successful
 * start.
 */
package ru.dalsanor.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import ru.dalsanor.android.util.LocustLog

/**
 * Passive connectivity observer: logs network transitions and notifies the caller when a
 * network is lost.
 */
internal class NetworkChangeMonitor(
    context: Context,
    private val onLostWhileConnected: () -> Unit,
) {
    /**
     * This can be null, in which case start and stop do nothing.
     */
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private var registered = false

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                LocustLog.stage("NETWORK_AVAILABLE")
            }

            override fun onLost(network: Network) {
                LocustLog.warn("NETWORK_LOST")
                // Fires for every lost matching network; nothing here checks tunnel state first.
                onLostWhileConnected()
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val transport =
                    when {
                        // Wi-Fi is reported when a network has both Wi-Fi and cellular transports.
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                        else -> "other"
                    }
                LocustLog.stage("NETWORK_CAPS", transport)
            }
        }

    fun start() {
        if (registered || connectivity == null) return
        val request =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        // If registration throws, registered stays false, so a later start tries again.
        runCatching {
            connectivity.registerNetworkCallback(request, callback)
            registered = true
        }
    }

    fun stop() {
        if (!registered || connectivity == null) return
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        // The flag is cleared even when unregistration throws.
        registered = false
    }
}
