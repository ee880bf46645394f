package ru.dalsanor.android.vpn

/** Source of sockets that bypass the VPN, handed to a [TunnelEngine] on start. */
interface ProtectedSocketFactory
