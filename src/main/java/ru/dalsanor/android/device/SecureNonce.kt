/*
 * Returns a fresh random nonce in lowercase hex with two characters per byte, so the default 16
 * bytes give 32 characters; fewer bytes throw.
 */
package ru.dalsanor.android.device

import java.security.SecureRandom

object SecureNonce {
    fun create(byteLength: Int = 16): String {
        require(byteLength >= 16) { "Nonce must contain at least 128 bits of entropy." }
        val bytes = ByteArray(byteLength)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }
}
