package ru.dalsanor.android.session

/** The backend refused or malformed a VPN session; [code] is its error code. */
class VpnSessionException(
    val code: String,
    message: String,
) : Exception(message)
