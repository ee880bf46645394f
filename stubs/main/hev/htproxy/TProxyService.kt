// Stand-in for the native hev-socks5-tunnel library (hev.htproxy.TProxyService): no TUN device exists here, so it takes the config path and TUN descriptor and keeps the running state.
package hev.htproxy

import java.io.File

object TProxyService {
    /** Config file of the running engine, or of the last one. */
    @Volatile
    var configPath: String? = null
        private set

    /** TUN descriptor of the running engine, or of the last one. */
    @Volatile
    var tunFd: Int = -1
        private set

    @Volatile
    private var running = false

    /** Refuses a second start, an invalid descriptor and an unreadable config, as the engine would. */
    @JvmStatic
    @Synchronized
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        if (running || fd < 0 || !File(configPath).canRead()) return false
        this.configPath = configPath
        tunFd = fd
        running = true
        return true
    }

    @JvmStatic
    fun TProxyIsRunning(): Boolean = running

    @JvmStatic
    @Synchronized
    fun TProxyStopService() {
        running = false
    }
}
