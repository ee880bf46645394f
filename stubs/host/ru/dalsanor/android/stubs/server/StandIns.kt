// Stand-in servers' entry point: starts the backend (with update host and probe) and the gateway once per JVM.
package ru.dalsanor.android.stubs.server

object StandIns {
    private var started = false

    @Synchronized
    fun startAll() {
        if (started) return
        StandInBackend.start()
        StandInGateway.start()
        started = true
    }
}
