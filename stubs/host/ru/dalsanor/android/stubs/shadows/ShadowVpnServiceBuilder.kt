// Stand-in for the TUN device behind android.net.VpnService.Builder: keeps what the builder was given and hands out a descriptor from establish().
package ru.dalsanor.android.stubs.shadows

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    var session: String? = null
        private set
    var mtu: Int = 0
        private set

    /** "address/prefix" entries, in the order given. */
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApplications = mutableListOf<String>()
    val disallowedApplications = mutableListOf<String>()

    /** The descriptor establish() handed out, or null before it ran. */
    var tun: ParcelFileDescriptor? = null
        private set

    @Implementation
    protected fun setSession(session: String): VpnService.Builder {
        this.session = session
        return realBuilder
    }

    @Implementation
    protected fun setMtu(mtu: Int): VpnService.Builder {
        this.mtu = mtu
        return realBuilder
    }

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return realBuilder
    }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder {
        dnsServers += address
        return realBuilder
    }

    /** As on a device: an unknown package throws NameNotFoundException, and allowed and disallowed lists exclude each other. */
    @Implementation
    protected fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (disallowedApplications.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowedApplications += packageName
        return realBuilder
    }

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (allowedApplications.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        disallowedApplications += packageName
        return realBuilder
    }

    /** The TUN device is a temporary file opened read-write. */
    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val file = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        tun = descriptor
        lastEstablished = this
        return descriptor
    }

    companion object {
        /** The last builder whose establish() ran, or null. */
        @Volatile
        @JvmStatic
        var lastEstablished: ShadowVpnServiceBuilder? = null
            private set

        @Resetter
        @JvmStatic
        fun reset() {
            lastEstablished = null
        }
    }
}
