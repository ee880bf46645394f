// Stand-in for the servers' TLS certificates: loads the stand-ins' key and certificate from the build's PKCS12.
package ru.dalsanor.android.stubs.server

import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInTls {
    private const val PASSWORD = "standins"

    @Volatile
    private var context: SSLContext? = null

    @Synchronized
    fun serverContext(): SSLContext {
        context?.let { return it }
        val path = System.getProperty("stubs.keystore")
            ?: error("stubs.keystore is not set (the PKCS12 with the stand-ins' certificate)")
        val keyStore = KeyStore.getInstance("PKCS12", "SUN")
        File(path).inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        kmf.init(keyStore, PASSWORD.toCharArray())
        val created = SSLContext.getInstance("TLS", "SunJSSE")
        created.init(kmf.keyManagers, null, null)
        context = created
        return created
    }
}
