/*
 * Runs a VPN connection as a foreground service. onStartCommand and onRevoke queue connect or
 * disconnect on a worker thread that all instances share. connect builds the chain step by step
 * and stores each piece in a field as soon as it exists. tearDown reads those same fields, so a
 * failure at any step stops only what had already started, and it releases the backend session
 * only if one was acquired. Progress and the last error are published to companion StateFlows,
 * which outlive any one service instance.
 */
package ru.dalsanor.android.vpn

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.AuthSessionCoordinator
import ru.dalsanor.android.gateway.LocustGatewayClient
import ru.dalsanor.android.session.VpnSessionApiClient
import ru.dalsanor.android.session.VpnSessionException
import ru.dalsanor.android.session.VpnSessionMaterial
import ru.dalsanor.android.socks.LocalSocks5Server
import ru.dalsanor.android.util.LocustLog

/**
 * The VPN service: account session, backend VPN session, local SOCKS5 relay to the gateway, TUN
 * and tun2socks engine. Connect and disconnect run in arrival order on one worker thread, since
 * every step blocks.
 */
class DalsaNorService : VpnService() {
    /**
     * Kept together with material and accountToken, so that tearDown releases the backend session
     * through the same client and with the token that acquired it.
     */
    private var sessionClient: VpnSessionApiClient? = null
    private var material: VpnSessionMaterial? = null
    private var accountToken: String? = null
    private var socksServer: LocalSocks5Server? = null
    /**
     * Like the other pieces, this is set right after its step succeeds and cleared by tearDown;
     * connect treats a non-null tun as a tunnel that is already up.
     */
    private var tun: ParcelFileDescriptor? = null
    private var engine: HevSocks5TunnelEngine? = null
    private var monitor: NetworkChangeMonitor? = null

    /**
     * Any action other than DISCONNECT starts a connect, and so does a null intent.
     * START_NOT_STICKY means the system does not restart the service after killing it. The first
     * notification shows the connected text only if the shared state is already Connected.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both actions arrive through startForegroundService, so the service enters the foreground
        // at once.
        startForeground(NOTIFICATION_ID, notification(_state.value == VpnConnectionState.Connected))
        if (intent?.action == ACTION_DISCONNECT) {
            worker.execute {
                disconnect()
                // stopSelf(startId) stops the service only if no newer start command has arrived
                // since this one.
                stopSelf(startId)
            }
        } else {
            worker.execute { connect(startId) }
        }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the VPN is taken away; the teardown waits behind any connect
     * still running on the worker.
     */
    override fun onRevoke() {
        worker.execute {
            disconnect()
            stopSelf()
        }
    }

    /**
     * Any exception from any step, including auth, planning, acquire, establish or the probe, ends
     * in the catch. That catch tears down the parts started so far and publishes Failed.
     */
    private fun connect(startId: Int) {
        // A tunnel that is already up stays as it is.
        if (tun != null) return
        // The old error is cleared before Preparing, so observers never pair a new attempt with
        // the previous failure.
        _lastError.value = null
        _state.value = VpnConnectionState.Preparing
        val app = application as LocustAndroidApp
        try {
            val account =
                AuthSessionCoordinator(app.authClient, app.sessionStore, app.deviceIdentity).ensureAccessSession()
            // A failed plan is rethrown here and, like every other failure, is handled by the
            // catch.
            val plan =
                VpnBuilderConfigurator.planAllowedPackages(app.appSelectionStore, packageName, ::isInstalled)
                    .getOrThrow()
            _state.value = VpnConnectionState.Connecting

            // The client receives VpnService.protect, the platform call that keeps a socket out of
            // this VPN.
            val client = VpnSessionApiClient(app.config, app.deviceIdentity, ::protect)
            sessionClient = client
            accountToken = account.sessionToken
            val acquired = client.acquire(app.channelCatalog.selectedCountryId, account.sessionToken)
            // Stored right after acquire, so a failure in any later step makes tearDown release
            // this backend session.
            material = acquired

            val socks =
                LocalSocks5Server {
                    LocustGatewayClient(
                        acquired.gatewayHost,
                        acquired.gatewayPort,
                        acquired.tlsServerName,
                        acquired.gatewaySessionId,
                        acquired.gatewayToken,
                        ::protect,
                    )
                }
            socksServer = socks
            // The server starts before the TUN is established, so its listenPort exists when the
            // engine is configured.
            socks.start()

            // A Failure result becomes an exception that carries its reason, and that reason
            // becomes lastError.
            val established =
                when (val result = VpnBuilderConfigurator.establish(this, plan, packageName)) {
                    is VpnBuilderConfigurator.EstablishResult.Success -> result.tun
                    is VpnBuilderConfigurator.EstablishResult.Failure -> throw IllegalStateException(result.reason)
                }
            tun = established

            val tunnel = HevSocks5TunnelEngine(this)
            engine = tunnel
            // The engine gets the TUN descriptor, the local SOCKS port and two IPv4 addresses, all
            // taken from VpnBuilderConfigurator.
            tunnel.startWithConfig(
                established.fd,
                socks.listenPort,
                VpnBuilderConfigurator.TUN_IPV4,
                VpnBuilderConfigurator.MAP_DNS_IPV4,
            )

            // This probe runs only after the engine is started; an exception thrown by it fails
            // the whole connect.
            ChannelHealthProbe.probeThroughLocalSocks(socks.listenPort)

            // The monitor reports every lost network; only a loss while connected is noted.
            monitor =
                NetworkChangeMonitor(this) {
                    if (_state.value == VpnConnectionState.Connected) {
                        LocustLog.warn("VPN_NETWORK_LOST_WHILE_CONNECTED")
                    }
                }.also { it.start() }

            _state.value = VpnConnectionState.Connected
            // Calling startForeground again with the same id replaces the notification, here with
            // the connected text.
            startForeground(NOTIFICATION_ID, notification(connected = true))
            LocustLog.stage("VPN_CONNECTED", "country=${acquired.countryId}; mode=${plan.mode}")
        } catch (e: Exception) {
            LocustLog.error("VPN_CONNECT_FAIL", e.javaClass.simpleName, e)
            // Teardown runs before Failed is published, so an observer that sees Failed finds the
            // resources already released.
            tearDown()
            // The backend's error code is kept in the message, so Home can map it by keyword.
            _lastError.value =
                if (e is VpnSessionException) "${e.message}: ${e.code}" else e.message ?: e.javaClass.simpleName
            _state.value = VpnConnectionState.Failed
            stopSelf(startId)
        }
    }

    /**
     * This is safe to call with nothing connected, because tearDown skips every null field.
     */
    private fun disconnect() {
        _state.value = VpnConnectionState.Disconnecting
        tearDown()
        _state.value = VpnConnectionState.Disconnected
    }

    /** Stops whatever connect started, in reverse order, releases the session and leaves the foreground. */
    private fun tearDown() {
        monitor?.stop()
        monitor = null
        engine?.stopBlocking()
        engine = null
        socksServer?.close()
        socksServer = null
        // A failure while closing the TUN is ignored, so that the steps after it still run.
        runCatching { tun?.close() }
        tun = null
        // The release happens only if acquire had succeeded, and it uses the account token saved
        // at connect.
        material?.let { sessionClient?.release(it.backendSessionId, accountToken) }
        material = null
        sessionClient = null
        accountToken = null
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Used by planAllowedPackages to check the stored package names; NameNotFoundException means
     * the package is not installed.
     */
    private fun isInstalled(packageName: String): Boolean =
        try {
            packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * The notification is ongoing. Without connected=true it shows the connecting text, even when
     * it is shown for a disconnect.
     */
    private fun notification(connected: Boolean): Notification {
        val builder =
            Notification.Builder(this, LocustAndroidApp.VPN_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_locust)
                .setContentTitle(getString(R.string.vpn_notification_title))
                .setOngoing(true)
        if (connected) {
            builder.setContentText(getString(R.string.vpn_notification_connected))
                .setSubText(getString(R.string.vpn_notification_routing))
        } else {
            builder.setContentText(getString(R.string.vpn_notification_connecting))
        }
        return builder.build()
    }

    companion object {
        /**
         * Only connectIntent uses this action, since onStartCommand treats every non-disconnect
         * action as a connect.
         */
        private const val ACTION_CONNECT = "ru.dalsanor.android.vpn.CONNECT"
        private const val ACTION_DISCONNECT = "ru.dalsanor.android.vpn.DISCONNECT"
        private const val NOTIFICATION_ID = 1

        /**
         * These flows live in the companion, so their state survives the destruction of the
         * service and starts as Disconnected once per process.
         */
        private val _state = MutableStateFlow(VpnConnectionState.Disconnected)
        val state: StateFlow<VpnConnectionState> = _state.asStateFlow()

        /**
         * The value is null until a connect fails, and each new connect clears it again.
         */
        private val _lastError = MutableStateFlow<String?>(null)
        val lastError: StateFlow<String?> = _lastError.asStateFlow()

        /** One thread for the whole process, so a disconnect always runs after the connect before it. */
        private val worker: ExecutorService =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "locust-vpn-worker").apply { isDaemon = true }
            }

        /**
         * Both intents are meant for startForegroundService, which is why onStartCommand enters
         * the foreground at once.
         */
        fun connectIntent(context: Context): Intent =
            Intent(context, DalsaNorService::class.java).setAction(ACTION_CONNECT)

        fun disconnectIntent(context: Context): Intent =
            Intent(context, DalsaNorService::class.java).setAction(ACTION_DISCONNECT)
    }
}
