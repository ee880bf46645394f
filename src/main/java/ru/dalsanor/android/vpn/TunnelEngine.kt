package ru.dalsanor.android.vpn

/** A packet engine that moves TUN traffic to an upstream transport. */
interface TunnelEngine {
    val isImplemented: Boolean

    suspend fun start(
        tunFd: Int,
        protectedSocketFactory: ProtectedSocketFactory,
    )

    suspend fun stop()
}
