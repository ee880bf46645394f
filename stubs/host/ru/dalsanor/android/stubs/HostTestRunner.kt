// Stand-in for the device around the app in tests: a Robolectric runner that installs the AndroidKeyStore stand-in and starts the stand-in servers once per JVM.
package ru.dalsanor.android.stubs

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import ru.dalsanor.android.stubs.keystore.AndroidKeyStoreProvider
import ru.dalsanor.android.stubs.server.StandIns

/**
 * The stand-in servers and the key store are loaded once, by the plain class loader, not again in each
 * Robolectric sandbox: tests and runner share one server state and one set of keys. Tests that reach them
 * pass only JDK types (String, numbers, java.util collections, byte arrays).
 */
class HostTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        setUpOnce()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("ru.dalsanor.android.stubs.server.")
            .doNotAcquirePackage("ru.dalsanor.android.stubs.keystore.")
            .build()

    companion object {
        private var ready = false

        @Synchronized
        private fun setUpOnce() {
            if (ready) return
            AndroidKeyStoreProvider.install()
            StandIns.startAll()
            ready = true
        }
    }
}
