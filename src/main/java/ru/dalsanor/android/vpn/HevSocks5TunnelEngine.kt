/*
 * Runs the hev-socks5-tunnel core on a TUN file descriptor, forwarding traffic to a SOCKS5 proxy
 * on 127.0.0.1. startWithConfig writes a YAML config into the app's files directory and passes its
 * path and the fd to TProxyService. The volatile started flag lets stop and stopBlocking skip
 * teardown when nothing ran. The suspend start is unsupported, so callers must use
 * startWithConfig.
 */
package ru.dalsanor.android.vpn

import android.content.Context
import hev.htproxy.TProxyService
import ru.dalsanor.android.util.LocustLog
import java.io.File

/**
 * Android/Linux TUN engine backed by the hev-socks5-tunnel core
 * (SOCKS5 upstream, MapDNS for DNS).
 */
class HevSocks5TunnelEngine(private val context: Context) : TunnelEngine {

    override val isImplemented: Boolean = true

    @Volatile
    private var started = false

    fun startWithConfig(tunFd: Int, socksPort: Int, tunIpv4: String, mapDnsIpv4: String) {
        LocustLog.stage("TUN2SOCKS_START", "socksPort=$socksPort")
        val yaml = buildConfig(socksPort, tunIpv4, mapDnsIpv4)
        val configFile = File(context.filesDir, "hev-socks5-tunnel.yaml")
        configFile.writeText(yaml)

        val ok = TProxyService.TProxyStartService(configFile.absolutePath, tunFd)
        // Start fails only when the call reports failure and the service is also not running.
        if (!ok && !TProxyService.TProxyIsRunning()) {
            throw IllegalStateException("hev-socks5-tunnel failed to start")
        }
        started = true
        LocustLog.stage("TUN2SOCKS_READY")
    }

    override suspend fun start(
        tunFd: Int,
        protectedSocketFactory: ProtectedSocketFactory,
    ) {
        throw UnsupportedOperationException("Use startWithConfig")
    }

    override suspend fun stop() {
        if (!started) return
        runCatching { TProxyService.TProxyStopService() }
        started = false
    }

    /** Best-effort teardown without suspend. */
    fun stopBlocking() {
        // Unlike stop, this also stops a service that is running while the flag is unset, and it
        // treats a failing running-check as not running.
        if (!started && !runCatching { TProxyService.TProxyIsRunning() }.getOrDefault(false)) {
            return
        }
        runCatching { TProxyService.TProxyStopService() }
        started = false
    }

    /**
     * The MTU comes from VpnBuilderConfigurator, and DNS mapping listens on port 53 at mapDnsIpv4.
     */
    private fun buildConfig(
        socksPort: Int,
        tunIpv4: String,
        mapDnsIpv4: String,
    ): String =
        """
        |tunnel:
        |  mtu: ${VpnBuilderConfigurator.MTU}
        |  ipv4: $tunIpv4
        |socks5:
        |  port: $socksPort
        |  address: 127.0.0.1
        |  udp: 'tcp'
        |mapdns:
        |  address: $mapDnsIpv4
        |  port: 53
        |  network: 10.68.64.0
        |  netmask: 255.255.192.0
        |  cache-size: 10000
        |misc:
        |  log-level: warn
        """.trimMargin()
}
